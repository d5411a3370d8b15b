/*
 * Builds the outgoing query bean. The constructor wraps the query text in a Request and puts the
 * content package, user id, capabilities and locale in a Session, with the session id stored
 * beside them. The optional autoplayVideos and defaultVehicle stay null until their setters are
 * called.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

import java.util.Locale;

@Keep
public class QueryEntity extends Entity {

    public final Request request;
    public final Session session;
    public final String sessionId;
    /**
     * Boxed so that null can mean never set; setAutoplayVideos autoboxes its primitive argument.
     */
    public Boolean autoplayVideos;
    public String defaultVehicle;

    public QueryEntity(final String query, final String contentPackage, final Integer userId, final String[] capabilities, final Locale locale, final String sessionId) {
        request = new Request(query);
        session = new Session(contentPackage, userId, capabilities, locale);
        this.sessionId = sessionId;
    }

    /**
     * The copy is built through the constructor, so autoplayVideos and defaultVehicle are null in
     * it even if set here, and the session id is null. The capabilities array reference is shared,
     * not copied.
     */
    public QueryEntity dropSessionInfo() {
        return new QueryEntity(request.query, session.contentPackage, session.userID, session.capabilities, session.locale, null);
    }

    @Keep
    public class Session {

        public final String contentPackage;

        public final Integer userID;

        public final String[] capabilities;

        public final Locale locale;

        public Session(final String contentPackage, final Integer userID, final String[] capabilities, final Locale locale) {
            this.contentPackage = contentPackage;
            this.userID = userID;
            this.capabilities = capabilities;
            this.locale = locale;
        }
    }

    @Keep
    public class Request {

        public String query;

        public Request(final String query) {
            this.query = query;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(final String query) {
            this.query = query;
        }
    }

    public Request getRequest() {
        return request;
    }

    public void setAutoplayVideos(final boolean autoplayVideos) {
        this.autoplayVideos = autoplayVideos;
    }

    public void setDefaultVehicle(final String defaultVehicle) {
        this.defaultVehicle = defaultVehicle;
    }
}
