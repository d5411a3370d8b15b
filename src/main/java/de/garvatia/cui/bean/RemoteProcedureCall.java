/*
 * Describes a command carried in a response: getCommand maps the cmd text onto the Command enum,
 * and params carries its arguments.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

@Keep
public class RemoteProcedureCall {

    public static final String SET_VARS_CMD_STRING = "setVars";

    public static final String PLAY_VIDEO_CMD_STRING = "playVideo";

    public String cmd;

    public RemoteProcedureCallParams params;

    public Command getCommand() {
        final Command command;
        // Matches exactly and case-sensitively against the two constants, so any other text yields
        // UNKNOWN, while a null cmd makes the switch throw NullPointerException.
        switch (cmd) {
            case SET_VARS_CMD_STRING:
                command = Command.SET_VARS;
                break;
            case PLAY_VIDEO_CMD_STRING:
                command = Command.PLAY_VIDEO;
                break;
            default:
                command = Command.UNKNOWN;
                break;
        }
        return command;
    }

    public RemoteProcedureCallParams getParams() {
        return params;
    }

    public enum Command {
        SET_VARS,
        PLAY_VIDEO,
        UNKNOWN
    }
}
