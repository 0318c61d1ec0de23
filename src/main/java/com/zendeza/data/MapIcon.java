/*
 * Turns device, event and map-element descriptions into Android drawable resource ids. Almost all
 * of the work is done by ordered chains of string or enum comparisons, where the first match wins.
 * A lookup that finds nothing returns either 0 or a fallback drawable, and which one depends on
 * the method. The second evenIcon overload is the only drawing code: it asks getEventIcon for a
 * badge, then uses getLocation to place it on a canvas relative to a device icon. Callers reach
 * everything through the lazily created instance from getInstance; apart from that reference no
 * state is kept, so the methods can be called in any order.
 */
package com.zendeza.data;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

/**
 * Every method reads only its arguments, the drawable constants and, in deviceIcon, the device
 * record held by DataManager, so no result depends on anything stored in this object.
 */
public class MapIcon {
	/**
	 * Holds the single shared object; it stays null until the first getInstance call and is never
	 * cleared afterwards.
	 */
	private static MapIcon instance = null;
	private MapIcon() {
	}	
	
	/**
	 * Creates the instance on first use and returns that same object on every later call; the
	 * private constructor keeps other code from making more of them.
	 */
	public static MapIcon getInstance() {
		// Because creation is lazy, nothing is allocated until a caller first asks for an icon.
		if (instance == null)
			instance = new MapIcon(); 
		return instance;	
	}
    
    /**
     * Chooses a lens-cone drawable from two numeric strings. An angle of "0" returns the _360
     * drawable without reading the direction. Angles "1" to "4" each select a family of sixteen
     * drawables, and any other angle value, including an empty string, selects the _20_ family.
     * Inside a family, directions "1" to "15" each pick one drawable, and any other direction
     * falls to the last one, with suffix _157_5. deviceAngle must not be null. deviceDirection may
     * be null only when the angle is "0", because that is the only path that never reads it.
     */
    public int deviceAngleDirection(String deviceAngle, String deviceDirection) {
    	// Worked example: angle "2" with direction "9" fails the first two angle tests, enters the
    	// "2" family and stops at the ninth direction test, returning
    	// camera_lens_angle_direction_180_0. The same direction under angle "3" returns the _90_0
    	// drawable, and under angle "7" the _20_0 drawable. Within each family the numeric suffix
    	// rises by 22.5 per direction step: it starts at 180 for "1", wraps to 0 at "9" and ends
    	// at 157_5 for the default.
    	return
        deviceAngle.equals("0") ? R.drawable.camera_lens_angle_direction_360 :
        deviceAngle.equals("1") ?
        (deviceDirection.equals("1") ? R.drawable.camera_lens_angle_direction_180_180_180 : 
        	deviceDirection.equals("2") ? R.drawable.camera_lens_angle_direction_180_180_202_5 : 
        		deviceDirection.equals("3") ? R.drawable.camera_lens_angle_direction_180_180_225 : 
        			deviceDirection.equals("4") ? R.drawable.camera_lens_angle_direction_180_180_247_5 : 
        				deviceDirection.equals("5") ? R.drawable.camera_lens_angle_direction_180_180_270 : 
        					deviceDirection.equals("6") ? R.drawable.camera_lens_angle_direction_180_180_292_5 : 
        						deviceDirection.equals("7") ? R.drawable.camera_lens_angle_direction_180_180_315 :
        							deviceDirection.equals("8") ? R.drawable.camera_lens_angle_direction_180_180_337_5 :
        								deviceDirection.equals("9") ? R.drawable.camera_lens_angle_direction_180_180_0 : 
        									deviceDirection.equals("10") ? R.drawable.camera_lens_angle_direction_180_180_22_5 :
        										deviceDirection.equals("11") ? R.drawable.camera_lens_angle_direction_180_180_45 :
        											deviceDirection.equals("12") ? R.drawable.camera_lens_angle_direction_180_180_67_5 : 
        												deviceDirection.equals("13") ? R.drawable.camera_lens_angle_direction_180_180_90 :
        													deviceDirection.equals("14") ? R.drawable.camera_lens_angle_direction_180_180_112_5 :
        														deviceDirection.equals("15") ? R.drawable.camera_lens_angle_direction_180_180_135 : R.drawable.camera_lens_angle_direction_180_180_157_5) :
        deviceAngle.equals("2") 
        ? (deviceDirection.equals("1") ? R.drawable.camera_lens_angle_direction_180_180 : 
        	deviceDirection.equals("2") ? R.drawable.camera_lens_angle_direction_180_202_5 : 
        		deviceDirection.equals("3") ? R.drawable.camera_lens_angle_direction_180_225 : 
        			deviceDirection.equals("4") ? R.drawable.camera_lens_angle_direction_180_247_5 : 
        				deviceDirection.equals("5") ? R.drawable.camera_lens_angle_direction_180_270 : 
        					deviceDirection.equals("6") ? R.drawable.camera_lens_angle_direction_180_292_5 : 
        						deviceDirection.equals("7") ? R.drawable.camera_lens_angle_direction_180_315 :
        							deviceDirection.equals("8") ? R.drawable.camera_lens_angle_direction_180_337_5 :
        								deviceDirection.equals("9") ? R.drawable.camera_lens_angle_direction_180_0 : 
        									deviceDirection.equals("10") ? R.drawable.camera_lens_angle_direction_180_22_5 :
        										deviceDirection.equals("11") ? R.drawable.camera_lens_angle_direction_180_45 :
        											deviceDirection.equals("12") ? R.drawable.camera_lens_angle_direction_180_67_5 : 
        												deviceDirection.equals("13") ? R.drawable.camera_lens_angle_direction_180_90 :
        													deviceDirection.equals("14") ? R.drawable.camera_lens_angle_direction_180_112_5 :
        														deviceDirection.equals("15") ? R.drawable.camera_lens_angle_direction_180_135 : R.drawable.camera_lens_angle_direction_180_157_5) :
        deviceAngle.equals("3") 
        ? (deviceDirection.equals("1") ? R.drawable.camera_lens_angle_direction_90_180 : 
        	deviceDirection.equals("2") ? R.drawable.camera_lens_angle_direction_90_202_5 : 
        		deviceDirection.equals("3") ? R.drawable.camera_lens_angle_direction_90_225 : 
        			deviceDirection.equals("4") ? R.drawable.camera_lens_angle_direction_90_247_5 : 
        				deviceDirection.equals("5") ? R.drawable.camera_lens_angle_direction_90_270 : 
        					deviceDirection.equals("6") ? R.drawable.camera_lens_angle_direction_90_292_5 : 
        						deviceDirection.equals("7") ? R.drawable.camera_lens_angle_direction_90_315 :
        							deviceDirection.equals("8") ? R.drawable.camera_lens_angle_direction_90_337_5 :
        								deviceDirection.equals("9") ? R.drawable.camera_lens_angle_direction_90_0 : 
        									deviceDirection.equals("10") ? R.drawable.camera_lens_angle_direction_90_22_5 :
        										deviceDirection.equals("11") ? R.drawable.camera_lens_angle_direction_90_45 :
        											deviceDirection.equals("12") ? R.drawable.camera_lens_angle_direction_90_67_5 : 
        												deviceDirection.equals("13") ? R.drawable.camera_lens_angle_direction_90_90 :
        													deviceDirection.equals("14") ? R.drawable.camera_lens_angle_direction_90_112_5 :
        														deviceDirection.equals("15") ? R.drawable.camera_lens_angle_direction_90_135 : R.drawable.camera_lens_angle_direction_90_157_5) :
        deviceAngle.equals("4") 
        ? (deviceDirection.equals("1") ? R.drawable.camera_lens_angle_direction_70_180 : 
        	deviceDirection.equals("2") ? R.drawable.camera_lens_angle_direction_70_202_5 : 
        		deviceDirection.equals("3") ? R.drawable.camera_lens_angle_direction_70_225 : 
        			deviceDirection.equals("4") ? R.drawable.camera_lens_angle_direction_70_247_5 : 
        				deviceDirection.equals("5") ? R.drawable.camera_lens_angle_direction_70_270 : 
        					deviceDirection.equals("6") ? R.drawable.camera_lens_angle_direction_70_292_5 : 
        						deviceDirection.equals("7") ? R.drawable.camera_lens_angle_direction_70_315 :
        							deviceDirection.equals("8") ? R.drawable.camera_lens_angle_direction_70_337_5 :
        								deviceDirection.equals("9") ? R.drawable.camera_lens_angle_direction_70_0 : 
        									deviceDirection.equals("10") ? R.drawable.camera_lens_angle_direction_70_22_5 :
        										deviceDirection.equals("11") ? R.drawable.camera_lens_angle_direction_70_45 :
        											deviceDirection.equals("12") ? R.drawable.camera_lens_angle_direction_70_67_5 : 
        												deviceDirection.equals("13") ? R.drawable.camera_lens_angle_direction_70_90 :
        													deviceDirection.equals("14") ? R.drawable.camera_lens_angle_direction_70_112_5 :
        														deviceDirection.equals("15") ? R.drawable.camera_lens_angle_direction_70_135 : R.drawable.camera_lens_angle_direction_70_157_5) :
        (deviceDirection.equals("1") ? R.drawable.camera_lens_angle_direction_20_180 : 
            	deviceDirection.equals("2") ? R.drawable.camera_lens_angle_direction_20_202_5 : 
            		deviceDirection.equals("3") ? R.drawable.camera_lens_angle_direction_20_225 : 
            			deviceDirection.equals("4") ? R.drawable.camera_lens_angle_direction_20_247_5 : 
            				deviceDirection.equals("5") ? R.drawable.camera_lens_angle_direction_20_270 : 
            					deviceDirection.equals("6") ? R.drawable.camera_lens_angle_direction_20_292_5 : 
            						deviceDirection.equals("7") ? R.drawable.camera_lens_angle_direction_20_315 :
            							deviceDirection.equals("8") ? R.drawable.camera_lens_angle_direction_20_337_5 :
            								deviceDirection.equals("9") ? R.drawable.camera_lens_angle_direction_20_0 : 
            									deviceDirection.equals("10") ? R.drawable.camera_lens_angle_direction_20_22_5 :
            										deviceDirection.equals("11") ? R.drawable.camera_lens_angle_direction_20_45 :
            											deviceDirection.equals("12") ? R.drawable.camera_lens_angle_direction_20_67_5 : 
            												deviceDirection.equals("13") ? R.drawable.camera_lens_angle_direction_20_90 :
            													deviceDirection.equals("14") ? R.drawable.camera_lens_angle_direction_20_112_5 :
            														deviceDirection.equals("15") ? R.drawable.camera_lens_angle_direction_20_135 : R.drawable.camera_lens_angle_direction_20_157_5);
    }
    
    /**
     * Picks a device marker drawable from a status value and from the device's company name, unit
     * type and media type, all read from the record DataManager holds for deviceID. Status 0 uses
     * the _enable images, status 1 uses the _event images, and every other status value uses the
     * _hover images. All comparisons are exact and case-sensitive. A unit type that matches
     * nothing, or a null unit type with no matching media type, ends at the unknow drawable.
     */
    public int deviceIcon(String deviceID, int status) {
    	// The record is fetched three times, once per field, so deviceID must name a device
    	// DataManager returns a non-null record for; otherwise the first getter call throws before
    	// any branch runs. Any of the three fields may itself be null, and every branch below
    	// allows for that.
    	String companyName = DataManager.getInstance().getDevice(deviceID).getCompanyName();
    	String unitType = DataManager.getInstance().getDevice(deviceID).getUnitType();
    	String mediaType = DataManager.getInstance().getDevice(deviceID).getMediaType();
    	// Status 0 and status 1 each hold all the company cases inside one nested conditional
    	// expression. The hover case splits them into separate else-if branches instead. Adding a
    	// unit type therefore means editing the status 0 chain, the status 1 chain and the
    	// matching hover branch to keep the three image states in step.
    	if(status == 0) { //enable
			// Tests run in this order: the first company name with a non-null unit type, then the
			// second company name with a non-null unit type, then the generic chain. A device of
			// either named company whose unit type is null fails its test and lands in the generic
			// chain, where only the mediaType test can still match. Inside a company branch, an
			// unlisted unit type returns unknow and does not fall back to the generic chain. For
			// example, the first company with "IP Camera" gets unknow even though the generic
			// chain has an image for "IP Camera".
			return companyName != null && companyName.equals("AXIS") && unitType != null ?
			    unitType.equals("Fixed Network Camera")                    ? R.drawable.axis_a1_fixed_network_camera_enable :
			    unitType.equals("Day Night IP Camera")                     ? R.drawable.axis_a2_day_night_ip_camera_enable :
			    unitType.equals("Fixed Dome Network Camera 1")             ? R.drawable.axis_b1_fixed_dome_network_camera1_enable :
			    unitType.equals("Fixed Dome Network Camera 2")             ? R.drawable.axis_b2_fixed_dome_network_camera2_enable :
			    unitType.equals("IP Cube Camera")                          ? R.drawable.axis_c1_ip_cube_camera_enable :
			    unitType.equals("PTZ Network Camera 1")                    ? R.drawable.axis_f1_ptz_network_camera1_enable :
			    unitType.equals("PTZ Network Camera 2")                    ? R.drawable.axis_f2_ptz_network_camera2_enable :
			    unitType.equals("PTZ Network Camera 3")                    ? R.drawable.axis_f3_ptz_network_camera3_enable :
			    unitType.equals("PTZ Network Camera 4")                    ? R.drawable.axis_f4_ptz_network_camera4_enable :
			    unitType.equals("PTZ Dome Camera 1")                       ? R.drawable.axis_f5_ptz_dome_camera1_enable :
			    unitType.equals("PTZ Dome Camera 2")                       ? R.drawable.axis_f6_ptz_dome_camera2_enable :
			    unitType.equals("Thermal Network Camera")                  ? R.drawable.axis_g1_thermal_network_camera_enable :
			    (unitType != null && unitType.equals("ONVIF IP Camera"))   ? R.drawable.acti_a2_lens_embed_ip_box_camera_enable : R.drawable.unknow :
                
                companyName != null && companyName.equals("ARECONTVISION") && unitType != null ?
                unitType.equals("Megapixel IP Dome")                       ? R.drawable.av_b1_megapixel_ip_dome_enable :
                unitType.equals("Surround Video IP Camera")                ? R.drawable.av_b2_surround_video_ip_camera_enable :
                unitType.equals("3 Inch Dome")                             ? R.drawable.av_b4_3inch_dome_enable :
                unitType.equals("4 Inch Surface  Dome")                    ? R.drawable.av_b3_4inch_surface_dome_enable :
                unitType.equals("4 Inch Vandal Dome")                      ? R.drawable.av_b5_4inch_vandal_deme_enable :
                unitType.equals("5 Inch Recessed Dome")                    ? R.drawable.av_b6_5inch_recessed_dome_enable :
                unitType.equals("6 Inch Dome")                             ? R.drawable.av_b7_6inch_dome_enable :
                unitType.equals("IP Camera")                               ? R.drawable.av_c1_ip_camera_enable :
                unitType.equals("Megapixel H264 IP Camera")                ? R.drawable.av_g1_megapixel_h264_ip_camera_enable :
                unitType.equals("Day Night IP Camera")                     ? R.drawable.av_g2_day_night_ip_camera_enable :
                    R.drawable.unknow :
			    (mediaType != null && mediaType.equals("ONVIF"))                                                                  ? R.drawable.acti_a2_lens_embed_ip_box_camera_enable : 
			    (unitType != null && (unitType.equals("IP Box Camera") || unitType.equals("Megapixel IP Box Camera")))            ? R.drawable.acti_a1_ip_box_camera_megapixel_ip_box_camera_enable : 
			    (unitType != null && unitType.equals("Lens Embed IP Box Camera"))                                                 ? R.drawable.acti_a2_lens_embed_ip_box_camera_enable : 
			    (unitType != null && unitType.equals("IP Speed Dome"))                                                            ? R.drawable.acti_b1_ip_speed_dome_enable :
			    (unitType != null && (unitType.equals("IP Dome") || unitType.equals("Megapixel IP Dome")))                        ? R.drawable.acti_b2_ip_dome_enable:
			    (unitType != null && unitType.equals("IP Mini Dome"))                                                             ? R.drawable.acti_b3_megapixel_ip_dome_enable :
			    (unitType != null && unitType.equals("Megapixel IP Hemispheric Camera"))                                          ? R.drawable.acti_b5_megapixe_ip_hemispheric_camera_enable :
			    (unitType != null && unitType.equals("IP Speed Dome 2"))                                                          ? R.drawable.acti_b6_ip_speed_dome2_enable :
			    (unitType != null && (unitType.equals("IP Camera") || unitType.equals("Megapixel IP Camera")))                    ? R.drawable.acti_c1_ip_camera_megapixel_ip_dome_enable :
			    (unitType != null && (unitType.equals("IP Cube Camera") || unitType.equals("Megapixel IP Cube Camera")))          ? R.drawable.acti_d1_ip_cube_camera_megapixel_ip_dome_enable :
			    (unitType != null && unitType.equals("Quad Server"))                                                              ? R.drawable.acti_e1_quad_server_enable :
			    (unitType != null && (unitType.equals("Video Server") || unitType.equals("Video Server SOC")))                    ? R.drawable.acti_e2_vedio_server_enable :
			    (unitType != null && (unitType.equals("IP PTZ Camera") || unitType.equals("Megapixel IP PTZ Camera")))            ? R.drawable.acti_f1_ip_ptz_camera_megapixel_ip_ptz_camera_enable :
			    (unitType != null && unitType.equals("ONVIF IP Camera"))                                                          ? R.drawable.acti_a2_lens_embed_ip_box_camera_enable :
			    (unitType != null && unitType.equals("Mobile"))                                                                   ? R.drawable.phone_enable :
			    (unitType != null && unitType.equals("Megapixel Covert Camera"))                                                  ? R.drawable.acti_g1_enable :
			    (unitType != null && unitType.equals("Intercom"))                                                                 ? R.drawable.acti_q950_enable :
			    (unitType != null && (unitType.equals("Bullet") || unitType.equals("Zoom Bullet")))                               ? R.drawable.acti_a41_enable :
			    (unitType != null && unitType.equals("Zoom Bullet Box Camera"))                                                   ? R.drawable.acti_b415_enable :
			    (unitType != null && unitType.equals("Micro Box"))                                                                ? R.drawable.acti_h2_enable :
			                                                                                                                        R.drawable.unknow;
    	} else if(status == 1) { //event
			// Uses the same decision order and the same unit-type strings as the status 0 chain,
			// with _event drawables. The "Mobile" test sits last here rather than among the
			// others, which changes nothing because every test compares against an exact, distinct
			// string. In the generic part the mediaType test runs first, so a device with that
			// media type gets the image used for "Lens Embed IP Box Camera" whatever its unit
			// type. A "Quad Server" with that media type, for instance, never reaches the
			// quad-server test.
			return companyName != null && companyName.equals("AXIS") && unitType != null ?
			    unitType.equals("Fixed Network Camera")                    ? R.drawable.axis_a1_fixed_network_camera_event :
			    unitType.equals("Day Night IP Camera")                     ? R.drawable.axis_a2_day_night_ip_camera_event :
			    unitType.equals("Fixed Dome Network Camera 1")             ? R.drawable.axis_b1_fixed_dome_network_camera1_event :
			    unitType.equals("Fixed Dome Network Camera 2")             ? R.drawable.axis_b2_fixed_dome_network_camera2_event :
			    unitType.equals("IP Cube Camera")                          ? R.drawable.axis_c1_ip_cube_camera_event :
			    unitType.equals("PTZ Network Camera 1")                    ? R.drawable.axis_f1_ptz_network_camera1_event :
			    unitType.equals("PTZ Network Camera 2")                    ? R.drawable.axis_f2_ptz_network_camera2_event :
			    unitType.equals("PTZ Network Camera 3")                    ? R.drawable.axis_f3_ptz_network_camera3_event :
			    unitType.equals("PTZ Network Camera 4")                    ? R.drawable.axis_f4_ptz_network_camera4_event :
			    unitType.equals("PTZ Dome Camera 1")                       ? R.drawable.axis_f5_ptz_dome_camera1_event :
			    unitType.equals("PTZ Dome Camera 2")                       ? R.drawable.axis_f6_ptz_dome_camera2_event :
			    unitType.equals("Thermal Network Camera")                  ? R.drawable.axis_g1_thermal_network_camera_event :
			    (unitType != null && unitType.equals("ONVIF IP Camera"))   ? R.drawable.acti_a2_lens_embed_ip_box_camera_event : R.drawable.unknow :
                
                companyName != null && companyName.equals("ARECONTVISION") && unitType != null ?
                unitType.equals("Megapixel IP Dome")                       ? R.drawable.av_b1_megapixel_ip_dome_event :
                unitType.equals("Surround Video IP Camera")                ? R.drawable.av_b2_surround_video_ip_camera_event :
                unitType.equals("3 Inch Dome")                             ? R.drawable.av_b4_3inch_dome_event :
                unitType.equals("4 Inch Surface  Dome")                    ? R.drawable.av_b3_4inch_surface_dome_event :
                unitType.equals("4 Inch Vandal Dome")                      ? R.drawable.av_b5_4inch_vandal_deme_event :
                unitType.equals("5 Inch Recessed Dome")                    ? R.drawable.av_b6_5inch_recessed_dome_event :
                unitType.equals("6 Inch Dome")                             ? R.drawable.av_b7_6inch_dome_event :
                unitType.equals("IP Camera")                               ? R.drawable.av_c1_ip_camera_event :
                unitType.equals("Megapixel H264 IP Camera")                ? R.drawable.av_g1_megapixel_h264_ip_camera_event :
                unitType.equals("Day Night IP Camera")                     ? R.drawable.av_g2_day_night_ip_camera_event :
                    R.drawable.unknow :
			    (mediaType != null && mediaType.equals("ONVIF"))                                                                  ? R.drawable.acti_a2_lens_embed_ip_box_camera_event : 
			    (unitType != null && (unitType.equals("IP Box Camera") || unitType.equals("Megapixel IP Box Camera")))            ? R.drawable.acti_a1_ip_box_camera_megapixel_ip_box_camera_event : 
			    (unitType != null && unitType.equals("Lens Embed IP Box Camera"))                                                 ? R.drawable.acti_a2_lens_embed_ip_box_camera_event : 
			    (unitType != null && unitType.equals("IP Speed Dome"))                                                            ? R.drawable.acti_b1_ip_speed_dome_event :
			    (unitType != null && (unitType.equals("IP Dome") || unitType.equals("Megapixel IP Dome")))                        ? R.drawable.acti_b2_ip_dome_event:
			    (unitType != null && unitType.equals("IP Mini Dome"))                                                             ? R.drawable.acti_b3_megapixel_ip_dome_event :
			    (unitType != null && unitType.equals("Megapixel IP Hemispheric Camera"))                                          ? R.drawable.acti_b5_megapixe_ip_hemispheric_camera_event :
			    (unitType != null && unitType.equals("IP Speed Dome 2"))                                                          ? R.drawable.acti_b6_ip_speed_dome2_event :
			    (unitType != null && (unitType.equals("IP Camera") || unitType.equals("Megapixel IP Camera")))                    ? R.drawable.acti_c1_ip_camera_megapixel_ip_dome_event :
			    (unitType != null && (unitType.equals("IP Cube Camera") || unitType.equals("Megapixel IP Cube Camera")))          ? R.drawable.acti_d1_ip_cube_camera_megapixel_ip_dome_event :
			    (unitType != null && unitType.equals("Quad Server"))                                                              ? R.drawable.acti_e1_quad_server_event :
			    (unitType != null && (unitType.equals("Video Server") || unitType.equals("Video Server SOC")))                    ? R.drawable.acti_e2_vedio_server_event :
			    (unitType != null && (unitType.equals("IP PTZ Camera") || unitType.equals("Megapixel IP PTZ Camera")))            ? R.drawable.acti_f1_ip_ptz_camera_megapixel_ip_ptz_camera_event :
			    (unitType != null && unitType.equals("ONVIF IP Camera"))                                                          ? R.drawable.acti_a2_lens_embed_ip_box_camera_event :
			    (unitType != null && unitType.equals("Megapixel Covert Camera"))                                                  ? R.drawable.acti_g1_event:
			    (unitType != null && unitType.equals("Intercom"))                                                                 ? R.drawable.acti_q950_event :
			    (unitType != null && (unitType.equals("Bullet") || unitType.equals("Zoom Bullet")))                               ? R.drawable.acti_a41_event :
			    (unitType != null && unitType.equals("Zoom Bullet Box Camera"))                                                   ? R.drawable.acti_b415_event :
			    (unitType != null && unitType.equals("Micro Box"))                                                                ? R.drawable.acti_h2_event:
			    (unitType != null && unitType.equals("Mobile")) ? R.drawable.phone_event :R.drawable.unknow;
    	} else if (companyName != null && companyName.equals("AXIS") && unitType != null) { //hover
    		// Reached only when status is neither 0 nor 1 and the first company name matches with
    		// a non-null unit type. The list of unit types is the same as in the status 0 and 1
    		// chains, here mapped to _hover drawables, and anything unlisted returns unknow.
    		return
				unitType.equals("Fixed Network Camera")                    ? R.drawable.axis_a1_fixed_network_camera_hover :
				unitType.equals("Day Night IP Camera")                     ? R.drawable.axis_a2_day_night_ip_camera_hover :
				unitType.equals("Fixed Dome Network Camera 1")             ? R.drawable.axis_b1_fixed_dome_network_camera1_hover :
				unitType.equals("Fixed Dome Network Camera 2")             ? R.drawable.axis_b2_fixed_dome_network_camera2_hover :
				unitType.equals("IP Cube Camera")                          ? R.drawable.axis_c1_ip_cube_camera_hover :
				unitType.equals("PTZ Network Camera 1")                    ? R.drawable.axis_f1_ptz_network_camera1_hover :
				unitType.equals("PTZ Network Camera 2")                    ? R.drawable.axis_f2_ptz_network_camera2_hover :
				unitType.equals("PTZ Network Camera 3")                    ? R.drawable.axis_f3_ptz_network_camera3_hover :
				unitType.equals("PTZ Network Camera 4")                    ? R.drawable.axis_f4_ptz_network_camera4_hover :
				unitType.equals("PTZ Dome Camera 1")                       ? R.drawable.axis_f5_ptz_dome_camera1_hover :
				unitType.equals("PTZ Dome Camera 2")                       ? R.drawable.axis_f6_ptz_dome_camera2_hover :
				unitType.equals("Thermal Network Camera")                  ? R.drawable.axis_g1_thermal_network_camera_hover :
				(unitType != null && unitType.equals("ONVIF IP Camera"))   ? R.drawable.acti_a2_lens_embed_ip_box_camera_hover : R.drawable.unknow;
    	} else if (companyName != null && companyName.equals("ARECONTVISION") && unitType != null) { //Arecont hover
				// Hover images for the second company name, written as if/else-if statements. "4
				// Inch Surface  Dome" is tested before "3 Inch Dome" here, the reverse of the
				// other chains, but the strings are distinct, so the results agree. Unit types
				// must match exactly, including the double space inside "4 Inch Surface  Dome"; a
				// single-spaced value falls through to unknow.
				if (unitType.equals("Megapixel IP Dome"))
					return R.drawable.av_b1_megapixel_ip_dome_hover;
				else if (unitType.equals("Surround Video IP Camera"))
					return R.drawable.av_b2_surround_video_ip_camera_hover;
				else if (unitType.equals("4 Inch Surface  Dome"))
					return R.drawable.av_b3_4inch_surface_dome_hover;
				else if (unitType.equals("3 Inch Dome"))
					return R.drawable.av_b4_3inch_dome_hover;
				else if (unitType.equals("4 Inch Vandal Dome"))
					return R.drawable.av_b5_4inch_vandal_deme_hover;
				else if (unitType.equals("5 Inch Recessed Dome"))
					return R.drawable.av_b6_5inch_recessed_dome_hover;
				else if (unitType.equals("6 Inch Dome"))
					return R.drawable.av_b7_6inch_dome_hover;
				else if (unitType.equals("IP Camera"))
					return R.drawable.av_c1_ip_camera_hover;
				else if (unitType.equals("Megapixel H264 IP Camera"))
					return R.drawable.av_g1_megapixel_h264_ip_camera_hover;
				else if (unitType.equals("Day Night IP Camera"))
					return R.drawable.av_g2_day_night_ip_camera_hover;
				// Only an unlisted unit type for this company reaches this line. The device id,
				// company name and unit type are written to the debug log before unknow is
				// returned, and this is the only place in the method that logs a miss.
				Log.d("0703", "deviceId = " + deviceID + " " + companyName + " " + unitType);
				return R.drawable.unknow;
    	} else { //hover
    		// Generic hover chain, used for any other company name, a null company name, or either
    		// named company with a null unit type. The order matches the status 0 chain: the
    		// mediaType test comes first, then the unit-type tests, with unknow when none of them
    		// matches.
    		return
				(mediaType != null && mediaType.equals("ONVIF"))                                                                  ? R.drawable.acti_a2_lens_embed_ip_box_camera_hover : 
				(unitType != null && (unitType.equals("IP Box Camera") || unitType.equals("Megapixel IP Box Camera")))            ? R.drawable.acti_a1_ip_box_camera_megapixel_ip_box_camera_hover : 
				(unitType != null && unitType.equals("Lens Embed IP Box Camera"))                                                 ? R.drawable.acti_a2_lens_embed_ip_box_camera_hover : 
				(unitType != null && unitType.equals("IP Speed Dome"))                                                            ? R.drawable.acti_b1_ip_speed_dome_hover  :
				(unitType != null && (unitType.equals("IP Dome") || unitType.equals("Megapixel IP Dome")))                        ? R.drawable.acti_b2_ip_dome_hover:
				(unitType != null && unitType.equals("IP Mini Dome"))                                                             ? R.drawable.acti_b3_megapixel_ip_dome_hover :
				(unitType != null && unitType.equals("Megapixel IP Hemispheric Camera"))                                          ? R.drawable.acti_b5_megapixe_ip_hemispheric_camera_hover :
				(unitType != null && unitType.equals("IP Speed Dome 2"))                                                          ? R.drawable.acti_b6_ip_speed_dome2_hover :
				(unitType != null && (unitType.equals("IP Camera") || unitType.equals("Megapixel IP Camera")))                    ? R.drawable.acti_c1_ip_camera_megapixel_ip_dome_hover :
				(unitType != null && (unitType.equals("IP Cube Camera") || unitType.equals("Megapixel IP Cube Camera")))          ? R.drawable.acti_d1_ip_cube_camera_megapixel_ip_dome_hover :
				(unitType != null && unitType.equals("Quad Server"))                                                              ? R.drawable.acti_e1_quad_server_hover :
				(unitType != null && (unitType.equals("Video Server") || unitType.equals("Video Server SOC")))                    ? R.drawable.acti_e2_vedio_server_hover :
				(unitType != null && (unitType.equals("IP PTZ Camera") || unitType.equals("Megapixel IP PTZ Camera")))            ? R.drawable.acti_f1_ip_ptz_camera_megapixel_ip_ptz_camera_hover :
				(unitType != null && unitType.equals("ONVIF IP Camera"))                                                          ? R.drawable.acti_a2_lens_embed_ip_box_camera_hover :
				(unitType != null && unitType.equals("Mobile")) ? R.drawable.phone_enable:
				(unitType != null && unitType.equals("Megapixel Covert Camera"))                                                  ? R.drawable.acti_g1_hover:
				(unitType != null && unitType.equals("Intercom"))                                                                 ? R.drawable.acti_q950_hover:
				(unitType != null && (unitType.equals("Bullet") || unitType.equals("Zoom Bullet")))                               ? R.drawable.acti_a41_hover:
				(unitType != null && unitType.equals("Zoom Bullet Box Camera"))                                                   ? R.drawable.acti_b415_hover:
				(unitType != null && unitType.equals("Micro Box"))                                                                ? R.drawable.acti_h2_hover : R.drawable.unknow ;
    	}
    }
    
    /**
     * Maps an event name to a badge drawable and returns 0 when nothing matches; the second
     * evenIcon overload treats 0 as "draw nothing". Plain names such as "Motion3", "DI12" or "PIR"
     * must match exactly. Names carrying the access-control, video-analytic or RFID prefixes are
     * parsed instead, and because those tests use contains, the prefix may appear anywhere in the
     * string. eventName must not be null.
     */
    public int getEventIcon(String eventName) {
       // Stays 0 throughout the method. Every match returns directly, so this value is only ever
       // the no-match result at the end.
       int resID = 0; 
       // The Motion names cover indices 0 to 12 and the DI names cover 0 to 16. A name outside
       // those ranges, such as "Motion13", drops through to the prefix checks below, matches none
       // of them, and returns 0.
       if (eventName.equals("Motion0"))
           return R.drawable.map_device_event_motion0;
       else if (eventName.equals("Motion1"))
           return R.drawable.map_device_event_motion1;
       else if (eventName.equals("Motion2"))
           return R.drawable.map_device_event_motion2;
       else if (eventName.equals("Motion3"))
           return R.drawable.map_device_event_motion3;
       else if (eventName.equals("Motion4"))
           return R.drawable.map_device_event_motion4;
       else if (eventName.equals("Motion5"))
           return R.drawable.map_device_event_motion5;
       else if (eventName.equals("Motion6"))
           return R.drawable.map_device_event_motion6;
       else if (eventName.equals("Motion7"))
           return R.drawable.map_device_event_motion7;
       else if (eventName.equals("Motion8"))
           return R.drawable.map_device_event_motion8;
       else if (eventName.equals("Motion9"))
           return R.drawable.map_device_event_motion9;
       else if (eventName.equals("Motion10"))
           return R.drawable.map_device_event_motion10;
       else if (eventName.equals("Motion11"))
           return R.drawable.map_device_event_motion11;
       else if (eventName.equals("Motion12"))
           return R.drawable.map_device_event_motion12;
       else if (eventName.equals("DI0"))
           return R.drawable.map_device_event_di0;
       else if (eventName.equals("DI1"))
           return R.drawable.map_device_event_di1;
       else if (eventName.equals("DI2"))
           return R.drawable.map_device_event_di2;
       else if (eventName.equals("DI3"))
           return R.drawable.map_device_event_di3;
       else if (eventName.equals("DI4"))
           return R.drawable.map_device_event_di4;
       else if (eventName.equals("DI5"))
           return R.drawable.map_device_event_di5;
       else if (eventName.equals("DI6"))
           return R.drawable.map_device_event_di6;
       else if (eventName.equals("DI7"))
           return R.drawable.map_device_event_di7;
       else if (eventName.equals("DI8"))
           return R.drawable.map_device_event_di8;
       else if (eventName.equals("DI9"))
           return R.drawable.map_device_event_di9;
       else if (eventName.equals("DI10"))
           return R.drawable.map_device_event_di10;
       else if (eventName.equals("DI11"))
           return R.drawable.map_device_event_di11;
       else if (eventName.equals("DI12"))
           return R.drawable.map_device_event_di12;
       else if (eventName.equals("DI13"))
           return R.drawable.map_device_event_di13;
       else if (eventName.equals("DI14"))
           return R.drawable.map_device_event_di14;
       else if (eventName.equals("DI15"))
           return R.drawable.map_device_event_di15;
       else if (eventName.equals("DI16"))
           return R.drawable.map_device_event_di16;
       else if (eventName.equals("PIR"))
           return R.drawable.map_device_event_pir;
       // This is a new if rather than an else-if, but every branch above returns, so control
       // reaches here only for names none of them matched. The tests below are ordered: a name
       // containing both "AccessControl_" and "VideoAnalytic" is handled only as an access-control
       // event.
       if(eventName.equals("AudioIn"))
           return R.drawable.map_device_event_sound;
       else if(eventName.contains("AccessControl_"))
       {
           // replace removes every occurrence of the prefix, not just the leading one, so
           // "AccessControl_1101" yields "1101". A code other than the four tested leaves this
           // block without a return and ends at the final return of 0.
           String code = eventName.replace("AccessControl_", "");
           // "1102" and "1103" share the denied drawable, "1104" gives the unknown-access drawable
           // and "1101" the allowed one. These are the same three drawables the RFID branch
           // returns.
           if(code.equals("1104"))
               return R.drawable.map_device_event_access_unknown;
           else if(code.equals("1101"))
               return R.drawable.map_device_event_access_allowed; 
           else if(code.equals("1102") || code.equals("1103"))
               return R.drawable.map_device_event_access_denied;
       }
       else if(eventName.contains("VideoAnalytic"))
       {
           // format: ..."VideoAnalytic_<channel>_<item>"...
           String temp = eventName.substring(eventName.indexOf("VideoAnalytic_"));
           // After the two substring calls, temp holds everything after the first
           // "VideoAnalytic_"; for "X_VideoAnalytic_3_42" it is "3_42". The name must contain
           // "VideoAnalytic_" with the underscore, because the contains test above checks only
           // "VideoAnalytic". Without the underscore, indexOf returns -1 and substring throws
           // StringIndexOutOfBoundsException.
           temp = temp.substring("VideoAnalytic_".length());
           // The split must produce at least two fields, or reading temp2[1] throws
           // ArrayIndexOutOfBoundsException. Fields after the item are ignored, so "3_42_extra"
           // still gives channel "3" and item "42", which returns
           // map_device_event_line_crossing_3.
           String[] temp2 = temp.split("_");
           String ch_id = temp2[0];
           String item_id = temp2[1];
           // Dispatch is on the item id first, then on the channel string. Channels compare as
           // exact strings, so "03" or " 3" match no channel and the method returns 0. An item id
           // with no branch, for example "45" or "46", also leaves the block and returns 0.
           if(item_id.equals("41")) // Face Detection
           {
               // Face-detection drawables exist for channels "0" to "16". A channel of "17" or
               // higher falls out of the if-chain without returning and ends at the final return
               // of 0.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_face_detection_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_face_detection_1;
               else if(ch_id.equals("2"))
                   return R.drawable.map_device_event_face_detection_2;
               else if(ch_id.equals("3"))
                   return R.drawable.map_device_event_face_detection_3;
               else if(ch_id.equals("4"))
                   return R.drawable.map_device_event_face_detection_4;
               else if(ch_id.equals("5"))
                   return R.drawable.map_device_event_face_detection_5;
               else if(ch_id.equals("6"))
                   return R.drawable.map_device_event_face_detection_6;
               else if(ch_id.equals("7"))
                   return R.drawable.map_device_event_face_detection_7;
               else if(ch_id.equals("8"))
                   return R.drawable.map_device_event_face_detection_8;
               else if(ch_id.equals("9"))
                   return R.drawable.map_device_event_face_detection_9;
               else if(ch_id.equals("10"))
                   return R.drawable.map_device_event_face_detection_10;
               else if(ch_id.equals("11"))
                   return R.drawable.map_device_event_face_detection_11;
               else if(ch_id.equals("12"))
                   return R.drawable.map_device_event_face_detection_12;
               else if(ch_id.equals("13"))
                   return R.drawable.map_device_event_face_detection_13;
               else if(ch_id.equals("14"))
                   return R.drawable.map_device_event_face_detection_14;
               else if(ch_id.equals("15"))
                   return R.drawable.map_device_event_face_detection_15;
               else if(ch_id.equals("16"))
                   return R.drawable.map_device_event_face_detection_16;
           }
           else if(item_id.equals("42"))  // Line Crossing
           {
               // Uses the same channel range of "0" to "16" as face detection. Worked example:
               // "VideoAnalytic_5_42" splits into channel "5" and item "42" and returns
               // map_device_event_line_crossing_5.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_line_crossing_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_line_crossing_1;
               else if(ch_id.equals("2"))
                   return R.drawable.map_device_event_line_crossing_2;
               else if(ch_id.equals("3"))
                   return R.drawable.map_device_event_line_crossing_3;
               else if(ch_id.equals("4"))
                   return R.drawable.map_device_event_line_crossing_4;
               else if(ch_id.equals("5"))
                   return R.drawable.map_device_event_line_crossing_5;
               else if(ch_id.equals("6"))
                   return R.drawable.map_device_event_line_crossing_6;
               else if(ch_id.equals("7"))
                   return R.drawable.map_device_event_line_crossing_7;
               else if(ch_id.equals("8"))
                   return R.drawable.map_device_event_line_crossing_8;
               else if(ch_id.equals("9"))
                   return R.drawable.map_device_event_line_crossing_9;
               else if(ch_id.equals("10"))
                   return R.drawable.map_device_event_line_crossing_10;
               else if(ch_id.equals("11"))
                   return R.drawable.map_device_event_line_crossing_11;
               else if(ch_id.equals("12"))
                   return R.drawable.map_device_event_line_crossing_12;
               else if(ch_id.equals("13"))
                   return R.drawable.map_device_event_line_crossing_13;
               else if(ch_id.equals("14"))
                   return R.drawable.map_device_event_line_crossing_14;
               else if(ch_id.equals("15"))
                   return R.drawable.map_device_event_line_crossing_15;
               else if(ch_id.equals("16"))
                   return R.drawable.map_device_event_line_crossing_16;
           }
           else if(item_id.equals("43"))  // Forbidden Zone
           {
               // Forbidden-zone badges exist only for channels "0" to "16"; any other channel
               // string ends at the method's final 0.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_forbidden_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_forbidden_1;
               else if(ch_id.equals("2"))
                   return R.drawable.map_device_event_forbidden_2;
               else if(ch_id.equals("3"))
                   return R.drawable.map_device_event_forbidden_3;
               else if(ch_id.equals("4"))
                   return R.drawable.map_device_event_forbidden_4;
               else if(ch_id.equals("5"))
                   return R.drawable.map_device_event_forbidden_5;
               else if(ch_id.equals("6"))
                   return R.drawable.map_device_event_forbidden_6;
               else if(ch_id.equals("7"))
                   return R.drawable.map_device_event_forbidden_7;
               else if(ch_id.equals("8"))
                   return R.drawable.map_device_event_forbidden_8;
               else if(ch_id.equals("9"))
                   return R.drawable.map_device_event_forbidden_9;
               else if(ch_id.equals("10"))
                   return R.drawable.map_device_event_forbidden_10;
               else if(ch_id.equals("11"))
                   return R.drawable.map_device_event_forbidden_11;
               else if(ch_id.equals("12"))
                   return R.drawable.map_device_event_forbidden_12;
               else if(ch_id.equals("13"))
                   return R.drawable.map_device_event_forbidden_13;
               else if(ch_id.equals("14"))
                   return R.drawable.map_device_event_forbidden_14;
               else if(ch_id.equals("15"))
                   return R.drawable.map_device_event_forbidden_15;
               else if(ch_id.equals("16"))
                   return R.drawable.map_device_event_forbidden_16;
           }
           else if(item_id.equals("44"))  // Loiter Event
           {
               // Loitering badges follow the same channel rule: seventeen exact strings from "0"
               // to "16" each return a drawable, and anything else returns 0.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_loitering_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_loitering_1;
               else if(ch_id.equals("2"))
                   return R.drawable.map_device_event_loitering_2;
               else if(ch_id.equals("3"))
                   return R.drawable.map_device_event_loitering_3;
               else if(ch_id.equals("4"))
                   return R.drawable.map_device_event_loitering_4;
               else if(ch_id.equals("5"))
                   return R.drawable.map_device_event_loitering_5;
               else if(ch_id.equals("6"))
                   return R.drawable.map_device_event_loitering_6;
               else if(ch_id.equals("7"))
                   return R.drawable.map_device_event_loitering_7;
               else if(ch_id.equals("8"))
                   return R.drawable.map_device_event_loitering_8;
               else if(ch_id.equals("9"))
                   return R.drawable.map_device_event_loitering_9;
               else if(ch_id.equals("10"))
                   return R.drawable.map_device_event_loitering_10;
               else if(ch_id.equals("11"))
                   return R.drawable.map_device_event_loitering_11;
               else if(ch_id.equals("12"))
                   return R.drawable.map_device_event_loitering_12;
               else if(ch_id.equals("13"))
                   return R.drawable.map_device_event_loitering_13;
               else if(ch_id.equals("14"))
                   return R.drawable.map_device_event_loitering_14;
               else if(ch_id.equals("15"))
                   return R.drawable.map_device_event_loitering_15;
               else if(ch_id.equals("16"))
                   return R.drawable.map_device_event_loitering_16;
           }
           else if(item_id.equals("47"))  // Missing Object
           {
               // Item "47" maps channels "0" to "16" to missing-object badges; other channel
               // strings fall through to 0.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_missing_object_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_missing_object_1;
               else if(ch_id.equals("2"))
                   return R.drawable.map_device_event_missing_object_2;
               else if(ch_id.equals("3"))
                   return R.drawable.map_device_event_missing_object_3;
               else if(ch_id.equals("4"))
                   return R.drawable.map_device_event_missing_object_4;
               else if(ch_id.equals("5"))
                   return R.drawable.map_device_event_missing_object_5;
               else if(ch_id.equals("6"))
                   return R.drawable.map_device_event_missing_object_6;
               else if(ch_id.equals("7"))
                   return R.drawable.map_device_event_missing_object_7;
               else if(ch_id.equals("8"))
                   return R.drawable.map_device_event_missing_object_8;
               else if(ch_id.equals("9"))
                   return R.drawable.map_device_event_missing_object_9;
               else if(ch_id.equals("10"))
                   return R.drawable.map_device_event_missing_object_10;
               else if(ch_id.equals("11"))
                   return R.drawable.map_device_event_missing_object_11;
               else if(ch_id.equals("12"))
                   return R.drawable.map_device_event_missing_object_12;
               else if(ch_id.equals("13"))
                   return R.drawable.map_device_event_missing_object_13;
               else if(ch_id.equals("14"))
                   return R.drawable.map_device_event_missing_object_14;
               else if(ch_id.equals("15"))
                   return R.drawable.map_device_event_missing_object_15;
               else if(ch_id.equals("16"))
                   return R.drawable.map_device_event_missing_object_16;
           }
           else if(item_id.equals("48"))  // Unattended Object
           {
               // Unattended-object badges cover channels "0" to "16", with the same fall-through
               // to 0 for any other channel.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_unattended_object_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_unattended_object_1;
               else if(ch_id.equals("2"))
                   return R.drawable.map_device_event_unattended_object_2;
               else if(ch_id.equals("3"))
                   return R.drawable.map_device_event_unattended_object_3;
               else if(ch_id.equals("4"))
                   return R.drawable.map_device_event_unattended_object_4;
               else if(ch_id.equals("5"))
                   return R.drawable.map_device_event_unattended_object_5;
               else if(ch_id.equals("6"))
                   return R.drawable.map_device_event_unattended_object_6;
               else if(ch_id.equals("7"))
                   return R.drawable.map_device_event_unattended_object_7;
               else if(ch_id.equals("8"))
                   return R.drawable.map_device_event_unattended_object_8;
               else if(ch_id.equals("9"))
                   return R.drawable.map_device_event_unattended_object_9;
               else if(ch_id.equals("10"))
                   return R.drawable.map_device_event_unattended_object_10;
               else if(ch_id.equals("11"))
                   return R.drawable.map_device_event_unattended_object_11;
               else if(ch_id.equals("12"))
                   return R.drawable.map_device_event_unattended_object_12;
               else if(ch_id.equals("13"))
                   return R.drawable.map_device_event_unattended_object_13;
               else if(ch_id.equals("14"))
                   return R.drawable.map_device_event_unattended_object_14;
               else if(ch_id.equals("15"))
                   return R.drawable.map_device_event_unattended_object_15;
               else if(ch_id.equals("16"))
                   return R.drawable.map_device_event_unattended_object_16;
           }
           else if(item_id.equals("50"))  // Tamper
           {
               // Tamper is the only analytic with just two channel images: channels "0" and "1"
               // return a drawable, and channel "2" or any other returns 0.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_tamper_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_tamper_1;
           }
           else if(item_id.equals("52"))  // LPR
           {
               // LPR badges again cover channels "0" to "16", and any other channel string leaves
               // the chain and returns 0.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_lpr_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_lpr_1;
               else if(ch_id.equals("2"))
                   return R.drawable.map_device_event_lpr_2;
               else if(ch_id.equals("3"))
                   return R.drawable.map_device_event_lpr_3;
               else if(ch_id.equals("4"))
                   return R.drawable.map_device_event_lpr_4;
               else if(ch_id.equals("5"))
                   return R.drawable.map_device_event_lpr_5;
               else if(ch_id.equals("6"))
                   return R.drawable.map_device_event_lpr_6;
               else if(ch_id.equals("7"))
                   return R.drawable.map_device_event_lpr_7;
               else if(ch_id.equals("8"))
                   return R.drawable.map_device_event_lpr_8;
               else if(ch_id.equals("9"))
                   return R.drawable.map_device_event_lpr_9;
               else if(ch_id.equals("10"))
                   return R.drawable.map_device_event_lpr_10;
               else if(ch_id.equals("11"))
                   return R.drawable.map_device_event_lpr_11;
               else if(ch_id.equals("12"))
                   return R.drawable.map_device_event_lpr_12;
               else if(ch_id.equals("13"))
                   return R.drawable.map_device_event_lpr_13;
               else if(ch_id.equals("14"))
                   return R.drawable.map_device_event_lpr_14;
               else if(ch_id.equals("15"))
                   return R.drawable.map_device_event_lpr_15;
               else if(ch_id.equals("16"))
                   return R.drawable.map_device_event_lpr_16;
           }
           else if(item_id.equals("55"))  // Incorrect Direction
           {
               // Incorrect-direction badges cover channels "0" to "16". Trace:
               // "VideoAnalytic_16_55" passes every earlier test in this chain and returns the _16
               // drawable at the last one.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_incorrect_direction_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_incorrect_direction_1;
               else if(ch_id.equals("2"))
                   return R.drawable.map_device_event_incorrect_direction_2;
               else if(ch_id.equals("3"))
                   return R.drawable.map_device_event_incorrect_direction_3;
               else if(ch_id.equals("4"))
                   return R.drawable.map_device_event_incorrect_direction_4;
               else if(ch_id.equals("5"))
                   return R.drawable.map_device_event_incorrect_direction_5;
               else if(ch_id.equals("6"))
                   return R.drawable.map_device_event_incorrect_direction_6;
               else if(ch_id.equals("7"))
                   return R.drawable.map_device_event_incorrect_direction_7;
               else if(ch_id.equals("8"))
                   return R.drawable.map_device_event_incorrect_direction_8;
               else if(ch_id.equals("9"))
                   return R.drawable.map_device_event_incorrect_direction_9;
               else if(ch_id.equals("10"))
                   return R.drawable.map_device_event_incorrect_direction_10;
               else if(ch_id.equals("11"))
                   return R.drawable.map_device_event_incorrect_direction_11;
               else if(ch_id.equals("12"))
                   return R.drawable.map_device_event_incorrect_direction_12;
               else if(ch_id.equals("13"))
                   return R.drawable.map_device_event_incorrect_direction_13;
               else if(ch_id.equals("14"))
                   return R.drawable.map_device_event_incorrect_direction_14;
               else if(ch_id.equals("15"))
                   return R.drawable.map_device_event_incorrect_direction_15;
               else if(ch_id.equals("16"))
                   return R.drawable.map_device_event_incorrect_direction_16;
           }
           else if(item_id.equals("57"))  // Long Queue
           {
               // Long-queue badges cover channels "0" to "16", with no badge for any other channel
               // string.
               if(ch_id.equals("0"))
                   return R.drawable.map_device_event_long_queue_0;
               else if(ch_id.equals("1"))
                   return R.drawable.map_device_event_long_queue_1;
               else if(ch_id.equals("2"))
                   return R.drawable.map_device_event_long_queue_2;
               else if(ch_id.equals("3"))
                   return R.drawable.map_device_event_long_queue_3;
               else if(ch_id.equals("4"))
                   return R.drawable.map_device_event_long_queue_4;
               else if(ch_id.equals("5"))
                   return R.drawable.map_device_event_long_queue_5;
               else if(ch_id.equals("6"))
                   return R.drawable.map_device_event_long_queue_6;
               else if(ch_id.equals("7"))
                   return R.drawable.map_device_event_long_queue_7;
               else if(ch_id.equals("8"))
                   return R.drawable.map_device_event_long_queue_8;
               else if(ch_id.equals("9"))
                   return R.drawable.map_device_event_long_queue_9;
               else if(ch_id.equals("10"))
                   return R.drawable.map_device_event_long_queue_10;
               else if(ch_id.equals("11"))
                   return R.drawable.map_device_event_long_queue_11;
               else if(ch_id.equals("12"))
                   return R.drawable.map_device_event_long_queue_12;
               else if(ch_id.equals("13"))
                   return R.drawable.map_device_event_long_queue_13;
               else if(ch_id.equals("14"))
                   return R.drawable.map_device_event_long_queue_14;
               else if(ch_id.equals("15"))
                   return R.drawable.map_device_event_long_queue_15;
               else if(ch_id.equals("16"))
                   return R.drawable.map_device_event_long_queue_16;
           }
           else if(item_id.equals("62"))  // Smoke Detection
           {
               // The smoke branch returns drawables whose names begin with emap_ rather than map_,
               // but the channel rule is unchanged: "0" to "16" return a drawable, and anything
               // else returns 0.
               if(ch_id.equals("0"))
                   return R.drawable.emap_device_event_smoke_0;
               else if(ch_id.equals("1"))
                   return R.drawable.emap_device_event_smoke_1;
               else if(ch_id.equals("2"))
                   return R.drawable.emap_device_event_smoke_2;
               else if(ch_id.equals("3"))
                   return R.drawable.emap_device_event_smoke_3;
               else if(ch_id.equals("4"))
                   return R.drawable.emap_device_event_smoke_4;
               else if(ch_id.equals("5"))
                   return R.drawable.emap_device_event_smoke_5;
               else if(ch_id.equals("6"))
                   return R.drawable.emap_device_event_smoke_6;
               else if(ch_id.equals("7"))
                   return R.drawable.emap_device_event_smoke_7;
               else if(ch_id.equals("8"))
                   return R.drawable.emap_device_event_smoke_8;
               else if(ch_id.equals("9"))
                   return R.drawable.emap_device_event_smoke_9;
               else if(ch_id.equals("10"))
                   return R.drawable.emap_device_event_smoke_10;
               else if(ch_id.equals("11"))
                   return R.drawable.emap_device_event_smoke_11;
               else if(ch_id.equals("12"))
                   return R.drawable.emap_device_event_smoke_12;
               else if(ch_id.equals("13"))
                   return R.drawable.emap_device_event_smoke_13;
               else if(ch_id.equals("14"))
                   return R.drawable.emap_device_event_smoke_14;
               else if(ch_id.equals("15"))
                   return R.drawable.emap_device_event_smoke_15;
               else if(ch_id.equals("16"))
                   return R.drawable.emap_device_event_smoke_16;
           }
           else if(item_id.equals("63"))  // shock
           {
               // Shock ignores the channel entirely: any channel string returns this single
               // drawable, even one that would get no badge in the other branches.
               return R.drawable.emap_device_event_shock;
           }
           else if(item_id.equals("64"))  // auto_tracking
           {
               // Auto tracking likewise returns one drawable for every channel.
               return R.drawable.emap_event_auto_tracking;
           }
       }
       else if(eventName.contains("RFIDDetection")) {

           // format: ..."RFIDDetection_<channel>_<item>_<status>"...
           String temp = eventName.substring(eventName.indexOf("RFIDDetection_"));
           // Parsed the same way as the video-analytic names, but three underscore-separated
           // fields are required after "RFIDDetection_". With fewer fields, reading temp2[2]
           // throws, whatever the item id turns out to be. For "RFIDDetection_0_67_allowed" the
           // fields are channel "0", item "67" and status "allowed", which returns the
           // access-allowed drawable.
           temp = temp.substring("RFIDDetection_".length());
           String[] temp2 = temp.split("_");
           String ch_id = temp2[0];
           String item_id = temp2[1];
           String status = temp2[2];
           // Only item "67" is handled, and the channel is never consulted. Any other item, or a
           // status other than the three exact lowercase words, returns 0.
           if(item_id.equals("67")) {

               if(status.equals("unknown"))
                   return R.drawable.map_device_event_access_unknown;
               else if(status.equals("allowed"))
                   return R.drawable.map_device_event_access_allowed;
               else if(status.equals("denied"))
                   return R.drawable.map_device_event_access_denied;
           }
       }
       // 0 means no badge. Callers must test for it before decoding a resource, as the second
       // evenIcon overload does.
       return resID;
    }
    
    /**
     * Chooses a map marker from a type string; the part before the first "/" names the kind of
     * object and is compared ignoring case. For example, "selfNVR/12" and "SELFNVR" both return
     * marker_map_source_self2x. An unrecognised kind returns 0, and so does an empty string, whose
     * split gives a single empty element. A null deviceType throws.
     */
    public int googleMapDeviceIcon(String deviceType) {
    	// Only id[0] is read, so nothing after the first slash ever affects the result.
    	String id[] = deviceType.split("/");
    	
    	// The self and lock prefixes pick separate marker variants for CMS and for the server
    	// kinds. The press prefix picks the event-state variant for NetworkDIO, NetworkDI,
    	// NetworkDO, Park, Station, Door and POS. "deniedReader" and "allowReader" both map to the
    	// same reader event image.
    	if(id[0].equalsIgnoreCase("CMS"))
    		return R.drawable.marker_cms2x; 
    	else if(id[0].equalsIgnoreCase("selfCMS"))
    		return R.drawable.marker_map_cms_self2x;
    	else if(id[0].equalsIgnoreCase("lockCMS"))
    		return R.drawable.marker_map_cms_self_lock_2x; 
    	else if(id[0].equalsIgnoreCase("NVR") || id[0].equalsIgnoreCase("Source") || id[0].equalsIgnoreCase("MediaServer")  || id[0].equalsIgnoreCase("ENR") || id[0].equalsIgnoreCase("ERCServer") )
    		return R.drawable.marker_map_source2x;
    	else if( id[0].equalsIgnoreCase("selfNVR") || id[0].equalsIgnoreCase("selfMediaServer") || id[0].equalsIgnoreCase("selfENR") || id[0].equalsIgnoreCase("selfERCServer")) 
    		return R.drawable.marker_map_source_self2x; 
    	else if( id[0].equalsIgnoreCase("lockNVR") || id[0].equalsIgnoreCase("lockMediaServer") || id[0].equalsIgnoreCase("lockENR") || id[0].equalsIgnoreCase("lockERCServer") ) 
    		return R.drawable.marker_map_source_self_lock_2x; 
    	else if(id[0].equalsIgnoreCase("Device") || id[0].equalsIgnoreCase("Cam") || id[0].equalsIgnoreCase("VideoServer"))
    		return R.drawable.marker_map_device2x;
    	else if(id[0].equalsIgnoreCase("DeviceEvent"))
    		return R.drawable.marker_device_event2x;
    	else if(id[0].equalsIgnoreCase("View"))
    		return R.drawable.marker_view_public2x;
    	else if(id[0].equalsIgnoreCase("NetworkDIO"))
    		return R.drawable.networkdio_map_icon_2x;
    	else if(id[0].equalsIgnoreCase("pressNetworkDIO"))
    		return R.drawable.networkdio_map_icon_event_2x;
        else if(id[0].equalsIgnoreCase("NetworkDI"))
            return R.drawable.networkdio_map_di_off_2x;
        else if(id[0].equalsIgnoreCase("pressNetworkDI"))
            return R.drawable.networkdio_map_di_event_2x;
        else if(id[0].equalsIgnoreCase("NetworkDO"))
            return R.drawable.networkdio_map_do_off_2x;
        else if(id[0].equalsIgnoreCase("pressNetworkDO"))
            return R.drawable.networkdio_map_do_on_2x;
    	else if(id[0].equalsIgnoreCase("Park"))
    		return R.drawable.carpark_icon_2x;
    	else if(id[0].equalsIgnoreCase("pressPark"))
    		return R.drawable.carpark_icon_press_2x;
    	else if(id[0].equalsIgnoreCase("Station"))
    		return R.drawable.station_icon_2x;
    	else if(id[0].equalsIgnoreCase("pressStation"))
    		return R.drawable.station_icon_press_2x;
    	else if(id[0].equalsIgnoreCase("Door"))
    		return R.drawable.map_access_2x;
    	else if(id[0].equalsIgnoreCase("pressDoor"))
    		return R.drawable.map_access_event_2x;
    	else if(id[0].equalsIgnoreCase("Reader"))
    		return R.drawable.map_reader_2x;
    	else if(id[0].equalsIgnoreCase("deniedReader")) //press reader
    		return R.drawable.map_reader_event_2x;
    	else if(id[0].equalsIgnoreCase("allowReader")) //press reader
    		return R.drawable.map_reader_event_2x;
        else if(id[0].equalsIgnoreCase("pressPOS"))
            return R.drawable.map_pos_press_2x;
        else if(id[0].equalsIgnoreCase("POS"))
            return R.drawable.map_pos_2x;
    	else return 0;
    }
    
    /**
     * Returns one fixed search drawable for every name. The value getType returns is discarded, so
     * the result never depends on name.
     */
    public int MapSearchIcon(String name) {
    	ProductInfo.ServerType.getType(name);
    	int resID = R.drawable.google_map_search2x;
    	return resID;
    }
    
    /**
     * Chooses a search-list icon in two stages: first by the ServerType that getType derives from
     * deviceType, then by exact, case-sensitive comparison of the raw string. Unlike the marker
     * method above, it never returns 0: anything unmatched gets server_nvr2x, the same image the
     * server types get. "Door" gives access_search_2x and "POS" gives pos_search_2x.
     */
    public int googleMapSearchListIcon(String deviceType) {
		// The later string tests run whenever the returned type is none of the seven ServerType
		// constants compared here. A string getType does not map to one of them can still be
		// matched by those tests.
		ProductInfo.ServerType type = ProductInfo.ServerType.getType(deviceType);
        return
            type == ProductInfo.ServerType.CMS
                    ? R.drawable.server_cms2x :
            type == ProductInfo.ServerType.MediaServer ||
                    type == ProductInfo.ServerType.ENR ||
                    type == ProductInfo.ServerType.NVR
                    ? R.drawable.server_nvr2x :
            type == ProductInfo.ServerType.VideoServer ||
                    type == ProductInfo.ServerType.Cam ||
                    type == ProductInfo.ServerType.Device
                    ?  R.drawable.site_camera2x :
				deviceType.equals("NetworkDIO")  ? R.drawable.dio_search_2x:
				deviceType.equals("NetworkDI")  ? R.drawable.di_search_2x:
				deviceType.equals("NetworkDO")  ? R.drawable.do_search_2x:
			deviceType.equals("Park")  ? R.drawable.park_serach_2x:
				deviceType.equals("Station")  ? R.drawable.station_serach_2x:
		    deviceType.equals("Door")  ? R.drawable.access_search_2x:
		    deviceType.equals("Reader")  ? R.drawable.reader_search_2x:
			deviceType.equals("View")  ? R.drawable.view_search_2x:
			deviceType.equals("POS")  ? R.drawable.pos_search_2x : R.drawable.server_nvr2x;

	}
    

    public void evenIcon(Canvas canvas, Bitmap backGround, Bitmap deviceBitmap, 
    		float x, float y, float x1, float y1, String eventName, Resources resources) {
    	
    }
    
    /**
     * Draws the badge for eventName onto canvas next to a device icon positioned at x and y;
     * direction picks one of sixteen slots around the icon. Nothing is drawn when the event has no
     * badge or when direction is outside 1 to 16.
     */
    public void evenIcon(Canvas canvas, Bitmap backGround, Bitmap deviceBitmap, 
    		float x, float y, String eventName, Resources resources, int direction) {
    	
        // get icon id 
       int resID = 0;
       // getEventIcon returns 0 for unknown names, and 0 is not a valid Android resource id, so
       // returning here skips the decode entirely.
       resID = getEventIcon(eventName);
       if(resID == 0)
    	   return;
       // A fresh bitmap is decoded from resources on every call, so each redraw of a badge repeats
       // the decode.
       Bitmap eventBitmap = BitmapFactory.decodeResource(resources, resID);
       
       // scale of the device icon relative to its 50px base size
       float ratio = (deviceBitmap.getWidth() / 50f);
       // Worked scale: a 100px-wide device bitmap gives a ratio of 2, so every offset in the table
       // below, which is in 50px-base units, is doubled before it is applied.
       int [] deviceLoc = null;
       
       // Directions 1 to 8 sit on an inner ring about 42 base units out ({30, 30} has a length of
       // about 42.4), and 9 to 16 sit on an outer ring about 78 out. A positive table y means
       // upward on the canvas, because getLocation subtracts it. So 1 is straight up, 3 to the
       // right, 5 down and 7 to the left, and the outer ring sweeps from straight up at 9 through
       // the right side to nearly straight down at 16. Any direction outside 1 to 16 skips this
       // block, leaving deviceLoc null and the canvas untouched.
       if(direction > 0 && direction < 17) {
	       if(direction == 1)  deviceLoc = new int []{0, 42};
	       else if(direction == 2) deviceLoc = new int []{30, 30} ;
	       else if(direction == 3) deviceLoc = new int []{42, 0};
	       else if(direction == 4) deviceLoc = new int []{30, -30};
	       else if(direction == 5) deviceLoc = new int []{0, -42};
	       else if(direction == 6) deviceLoc = new int []{-30, -30};
	       else if(direction == 7) deviceLoc = new int []{-42, 0};
	       else if(direction == 8) deviceLoc = new int []{-30, 30};
	       
	       else if(direction == 9) deviceLoc = new int []{0, 78};
	       else if(direction == 10) deviceLoc = new int []{32, 71};
	       else if(direction == 11) deviceLoc = new int []{58, 52};
	       else if(direction == 12) deviceLoc = new int []{75, 24};
	       else if(direction == 13) deviceLoc = new int []{78, -8};
	       else if(direction == 14) deviceLoc = new int []{68, -39};
	       else if(direction == 15) deviceLoc = new int []{46, -63};
	       else if(direction == 16) deviceLoc = new int []{16, -76};
	       
	       // Worked example with ratio 1, x = 100, y = 200 and direction 3, whose offset is {42,
	       // 0}: locationX = 100 + (42 - 25) = 117 and locationY = 200 - (0 + 25) = 175. The
	       // strings "x" and "y" select which formula getLocation applies.
	       float locationX = getLocation( deviceLoc[0], "x", ratio, x);
	       float locationY = getLocation( deviceLoc[1], "y", ratio, y);
	       
	       // The computed point becomes the bitmap's top-left corner, which is how drawBitmap with
	       // left and top coordinates places it. A null Paint draws with default settings.
	       canvas.drawBitmap(eventBitmap, locationX, locationY, null);       
       }
    }
    
	/**
	 * Releases the pixel memory of a bitmap the caller no longer needs. The guard makes a null
	 * argument a no-op and keeps an already recycled bitmap from being recycled again.
	 */
	public void bitmapRecycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
    /**
     * Converts a table offset in 50px-base units, passed as the first parameter for either axis,
     * into a canvas coordinate around deviLoc scaled by ratio. For "x" it adds (offset - 25) *
     * ratio; for "y" it subtracts (offset + 25) * ratio, so larger offsets move upward. Both
     * formulas shift the result by 25 * ratio toward the top-left, so an offset of 0 with ratio 2
     * lands 50 pixels left of, or above, deviLoc. Any other sign string returns 0, which is an
     * absolute coordinate rather than an offset.
     */
    public float getLocation(float x, String sign, float ratio, float deviLoc) {
    	if(sign.equals("x"))
    		return deviLoc + (x-25.0f)*ratio;  
    	else if(sign.equals("y"))
    		return deviLoc - (x+25.0f)*ratio;  
    	else	
    		return 0;
    }

    
    /**
     * Chooses a map marker for an element from its struct type and two flags. isEventMode switches
     * to event images, and isPressed matters only for doors and readers, which need both flags to
     * show their event image. Checks run in sequence and each match returns at once, except for
     * devices, whose result is held in resID until the end. Element kinds or subtypes with no
     * matching check return 0.
     */
    public int googleMapDeviceIcon(Element element, boolean isEventMode, boolean isPressed) {
        int resID = 0;
        // Sources ignore isPressed; this check and the next together cover both values of
        // isEventMode.
        if (element.getStructType() == Element.StructType.Source && isEventMode)
        	return R.drawable.marker_map_source_event_2x;
        if (element.getStructType() == Element.StructType.Source && !isEventMode)
        	return R.drawable.marker_map_source2x;
        if (element.getStructType() == Element.StructType.View)
        	return R.drawable.marker_view_public2x;
        // The cast assumes any element reporting the Device struct type is a Device object. No
        // later check can match once the struct type is Device, so resID goes straight to the
        // final return.
        if (element.getStructType() == Element.StructType.Device) {
        	Device device = (Device)element;
        	String unitType = device.getUnitType();
            // unitType must not be null. "Mobile" gets map_mobile_event_2x in both modes, and any
            // other unit type switches on isEventMode alone.
            if (unitType.equals("Mobile"))
            	resID = R.drawable.map_mobile_event_2x;
            else if (isEventMode)
                resID = R.drawable.marker_device_event2x;
            else
            	resID = R.drawable.marker_map_device2x;
        }
        // NetworkDIO and Park switch on isEventMode alone. An extended device type none of these
        // tests match falls through the remaining struct-type checks and returns 0.
        if (element.getStructType() == Element.StructType.ExtendedDevice) {
        	ExtendedDevice extendDevice = (ExtendedDevice)element;
            if (extendDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO && isEventMode)
            	return R.drawable.networkdio_map_icon_event_2x;
            if (extendDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO && !isEventMode)
            	return R.drawable.networkdio_map_icon_2x;
            if (extendDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park && isEventMode)
            	return R.drawable.carpark_icon_press_2x;
            if (extendDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park && !isEventMode)
            	return R.drawable.carpark_icon_2x;
	      // A door in event mode that is not pressed, or a door outside event mode, fails this
	      // test and gets the plain access image from the next one.
	      if (extendDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door && isEventMode && isPressed)
	      	return R.drawable.map_access_event_2x;
	      if (extendDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
	      	return R.drawable.map_access_2x;
        }
        // DI, DO and Station switch on isEventMode, and readers follow the rule in the comment
        // below. An item of any other type returns 0.
        if (element.getStructType() == Element.StructType.Item) {
        	Item item = (Item)element;
            if (item.getItemType() == Item.ItemType.DI && isEventMode)
            	return R.drawable.networkdio_map_di_event_2x;
            if (item.getItemType() == Item.ItemType.DI && !isEventMode)
            	return R.drawable.networkdio_map_di_off_2x;
            if (item.getItemType() == Item.ItemType.DO && isEventMode)
            	return R.drawable.networkdio_map_do_on_2x;
            if (item.getItemType() == Item.ItemType.DO && !isEventMode)
            	return R.drawable.networkdio_map_do_off_2x;
            if (item.getItemType() == Item.ItemType.Station && isEventMode)
            	return R.drawable.station_icon_press_2x;	
            if (item.getItemType() == Item.ItemType.Station && !isEventMode)
            	return R.drawable.station_icon_2x;	
            // A reader shows the event image only when it is both in event mode and pressed.
            // Every other reader case gets the plain image.
            if (item.getItemType() == Item.ItemType.Reader && isEventMode && isPressed)
            	return R.drawable.map_reader_event_2x;		
	    if (item.getItemType() == Item.ItemType.Reader)
	    	return R.drawable.map_reader_2x;	            	
        }
        // POS elements switch on isEventMode only, as sources do.
        if (element.getStructType() == Element.StructType.POS && isEventMode)
        	return R.drawable.map_pos_press_2x;
        if (element.getStructType() == Element.StructType.POS && !isEventMode)
        	return R.drawable.map_pos_2x;	    
        // Notification and UserAlarm elements return their event images whatever the two flags
        // are.
        if (element.getStructType() == Element.StructType.Notification) // UserEvent
        	return R.drawable.map_user_notification_event_2x;
        if (element.getStructType() == Element.StructType.UserAlarm) // UserEvent
        	return R.drawable.map_user_alarm_event_2x;
	    // Holds 0 for an unmatched element, or the drawable chosen above when the element is a
	    // Device.
	    return resID;
	}

    /**
     * Picks a status badge by substring, testing in the order network, video, stop, GPS, disk
     * full, no disk; the first hit wins. A value containing both "Network" and "Video" therefore
     * gets the network-loss image. Matching is case-sensitive, a type containing none of the six
     * words returns 0, and a null type throws.
     */
    public int googleMapStatusIcon(String type) {
        return
                type.contains("Network")
                        ? R.drawable.map_status_network_loss_2x :
                        type.contains("Video")
                                ? R.drawable.map_status_video_loss_2x :
                                type.contains("Stop")
                                        ? R.drawable.map_status_stop_2x :
                                        type.contains("GPS")
                                                ? R.drawable.map_status_gps_not_found_2x :
                                                type.contains("DiskFull")
                                                        ? R.drawable.map_status_disk_full_2x :
                                                        type.contains("NoDisk")
                                                                ? R.drawable.map_status_disk_not_found_2x
                                                                : 0;
    }

    /**
     * Search-list icon for an element, the Element counterpart of the string overload above.
     * Unlike that overload, an unmatched element returns 0 instead of the server image.
     */
    public int googleMapSearchListIcon(Element element) {
        int resID = 0;
        // Sources and devices each return one image regardless of subtype or state, and these are
        // the same images the string overload gives server and camera types.
        if (element.getStructType() == Element.StructType.Source)
        	return R.drawable.server_nvr2x;
        if (element.getStructType() == Element.StructType.View)
        	return R.drawable.view_search_2x;
        if (element.getStructType() == Element.StructType.Device) 
        	return R.drawable.site_camera2x;
        // Extended devices cover NetworkDIO, Park and Door. A Door gets access_search_2x here, the
        // same result the string overload gives for "Door", and any other extended type falls
        // through to 0.
        if (element.getStructType() == Element.StructType.ExtendedDevice) {
        	ExtendedDevice extendDevice = (ExtendedDevice)element;
            if (extendDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO)
            	return R.drawable.dio_search_2x;
            if (extendDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
            	return R.drawable.park_serach_2x;
            if(extendDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
                return R.drawable.access_search_2x;
        }
        // Items cover DI, DO, Station and Reader, each with a single search image; no flag or
        // state changes the choice.
        if (element.getStructType() == Element.StructType.Item) {
        	Item item = (Item)element;
            if (item.getItemType() == Item.ItemType.DI)
            	return R.drawable.di_search_2x;
            if (item.getItemType() == Item.ItemType.DO)
            	return R.drawable.do_search_2x;
            if (item.getItemType() == Item.ItemType.Station)
            	return R.drawable.station_serach_2x;	
            if (item.getItemType() == Item.ItemType.Reader)
            	return R.drawable.reader_search_2x;	            	
        }
        if (element.getStructType() == Element.StructType.POS)
        	return R.drawable.pos_search_2x;

	    // Reached only by element kinds and subtypes that none of the checks above handle.
	    return resID;
	}


}
