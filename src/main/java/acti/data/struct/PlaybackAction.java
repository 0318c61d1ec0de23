/*
 * Distinct int codes from 0 to 6 that name playback commands, from none up to setting the current
 * time.
 */
package acti.data.struct;

public class PlaybackAction{
		public static int Playback_None       = 0;
		public static int Playback_Play 	  = 1;
		public static int Playback_Pause      = 2;
		public static int Playback_GoToPreviousNext = 3;
		public static int Playback_GoToTime         = 4;
		public static int Playback_Set_PlayRate     = 5;
		public static int Playback_SetCurrentTime  = 6;
}
