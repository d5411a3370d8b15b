/*
 * Screens where events occur, stored by ordinal; None stands for null.
 */
package app.tracking;

public enum ScreenType {
	None, Home, CarSelection, MyContent, DealerSearch, Connect, ConnectService, FAQ, VideoList, VideoClips, Content, Legal
}
