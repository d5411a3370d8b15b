/*
 * Event kinds for tracking, stored by ordinal; None stands for null.
 */
package app.tracking;

public enum EventCategory {
	None, General, Click, Error, AppStart, AppEnd, Success, Invalid, Delete, SendBookmark, ReceiveBookmark
}
