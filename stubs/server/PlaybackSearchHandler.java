// Part of the stand-in for the surveillance server: playback and search. Recorded streams start at
// the time asked (FrameWriter.play with a start time and rate; the RTSP playback files and the
// /LAPI RecordURL are answered by LiveHandler, camera recordings by the V2_QUERYLS CGI command in
// LoginHandler). The data file's recordings, events and bookmarks and the bookmarks the app adds
// (StandInServer.bookmarks) are what searches answer from.
package server;

final class PlaybackSearchHandler {
	void register(StandInServer s) {
		// Hook: /Media/SyncPlayback (+ /Media[/Source]/SyncPlayback/*), /Media/SearchTrack,
		// /Media/SearchEvent, /Media/Bookmark/*, /Media/{NetworkDIO,Park,AccessControl,Door,POS}/Playback/*,
		// and the camera CGI keys GET_NEAR_EVENT (s.on(regex, route), s.cgi(key, answer)).
	}
}
