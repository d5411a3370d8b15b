/*
 * User actions for tracking events; TrackingDbHelper stores each ordinal, so inserting or
 * reordering constants changes the meaning of stored codes.
 */
package app.tracking;

public enum UserAction {
	None, Select, EnterText, StartDL, StopDL, SuccDL, Update, FullScreen, Delete,
	SetBookmark, DelBookmark, StopClip, List, Locate, DownloadConnectService, SearchConnectService,
	SearchFAQ, OpenConnectVideo, OpenVideoClip, OpenVideoAnimation, OpenMarketingClip, LoadPictureService, UsePictureService,
	OpenPackageBeforeFinished, Feedback, NoSearchResult, BookmarkSharing
}
