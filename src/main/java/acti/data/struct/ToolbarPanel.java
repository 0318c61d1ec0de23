/*
 * Enum of ten panel ids, PTZ through RouteDuration.
 */
package acti.data.struct;

public class ToolbarPanel
{
	public enum PanelId
	{
		PTZ, Stream, PlaybackSpeed, TimeTrackScale, DO, PresetPoint, PresetTour, PTZSpeed, MapPreset, RouteDuration;
	}
}
