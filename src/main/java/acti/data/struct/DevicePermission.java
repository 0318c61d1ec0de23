/*
 * Records which live, manual record, PTZ, DO, playback and audio actions are permitted, as six
 * booleans. Every flag starts false in the constructor, so nothing is allowed until a setter
 * grants it. The getters only report the stored flags.
 */
package acti.data.struct;

public class DevicePermission {
	private boolean live;
	private boolean liveManaulRecord;
	private boolean livePTZ;
	private boolean liveSendDO;
	private boolean playback;
	private boolean liveSendAudio;
	
	public DevicePermission(){
		live 					= false;
		liveManaulRecord		= false;
		livePTZ					= false;
		liveSendDO				= false;
		playback				= false;
		liveSendAudio			= false;
	}
	
	//#######################
	// Live
	//#######################
	public void setLive(boolean isPermission){
		this.live = isPermission;
	}
	
	public boolean getLive(){
		return live;
	}
	
	//#######################
	// Live Manaul Record
	//#######################
	public void setLiveManaulRecord(boolean isPermission){
		this.liveManaulRecord = isPermission;
	}
	
	public boolean getLiveManaulRecord(){
		return this.liveManaulRecord;
	}
	
	//#######################
	// Live PTZ
	//#######################
	public void setLivePTZ(final boolean isPermission){
		this.livePTZ = isPermission;
	}
	
	public boolean getLivePTZ(){
		return livePTZ;
	}
	
	//#######################
	// Live Send DO
	//#######################
	public void setLiveSendDO(final boolean isPermission){
		this.liveSendDO = isPermission;
	}
	
	public boolean getLiveSendDO(){
		return liveSendDO;
	}
	
	//#######################
	// Live Playback
	//#######################
	public void setPlayback(final boolean isPermission){
		this.playback = isPermission;
	}
	
	public boolean getPlayback(){
		return playback;
	}
	
	//#######################
	// Live Send Audio
	//#######################
	public void setLiveSendAudio(final boolean isPermission){
		// Each setter changes only its own flag, so granting liveSendAudio does not grant live.
		this.liveSendAudio = isPermission;
	}
	
	public boolean getLiveSendAudio(){
		return liveSendAudio;
	}
}
