/*
 * Holds two selection indexes, starting at 3 for duration and 2 for play rate. The setters accept
 * any int without checking it.
 */
package acti.data.struct;

public class PlaybackParameter {
	private int durationIndex,playRateIndex;
	public PlaybackParameter(){
		durationIndex = 3;
		playRateIndex = 2;
	}
	public int getDurationIndex(){
		return durationIndex;
	}
	public void setDurationIndex(int index){
		this.durationIndex = index;
	}
	public int getPlayRateIndex(){
		return playRateIndex;
	}
	public void setPlayRateIndex(int index){
		this.playRateIndex = index;
	}
}
