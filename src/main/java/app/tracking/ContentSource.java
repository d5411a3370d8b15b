/*
 * Document sources for tracked events; the ordinal is stored, not the name.
 */
package app.tracking;

public enum ContentSource {
	None, DM, DYK, IPIC, Clips, MainVid, Index, Bookmark, Connect, ConnectService, FAQ, ConnectVideo, VideoClip, MarketingClip, PictureServicePicture
}
