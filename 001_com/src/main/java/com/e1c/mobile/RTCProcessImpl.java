/*
 * Translates JSON text messages into calls on a call engine, and turns the engine's current call
 * back into JSON. sendMessage parses the text with deserialize into a CallInfo, and that
 * CallInfo's event picks one or more engine methods to call. receiveMessage asks the engine for
 * its current CallInfo, and serialize writes it out with a type string chosen by the event. The
 * engine is created once in the constructor and shared by both directions. Both directions use the
 * same key-to-field pairs, such as peerId with errorCode and sdp with streamId.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import com.e1c.mobile.CallInfo.CallEvent;
import com.e1c.mobile.CallInfo.CameraType;
import com.e1c.mobile.CallInfo.ConnectStatus;
import com.e1c.mobile.CallInfo.ConnectionType;
import com.e1c.mobile.CallInfo.MicMode;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCProcessImpl {

	/**
	 * Receives every dispatched event and supplies the call that is read back. It is assigned only
	 * in the constructor, so it is set for the whole life of an instance.
	 */
	private CallEventListener engine;
	
	@Keep
	public RTCProcessImpl() {
		engine = new MediaCall();
	}
	
	/**
	 * Обрабатывает входящие сообщения.
	 */
	@Keep
	public void sendMessage(String json) {
		// Parsing never throws. On malformed text or an unknown type, deserialize returns a
		// CallInfo holding only the fields set before the failure, and dispatch runs on that.
		CallInfo info = deserialize(json);
		// The raw text is logged after parsing, so even text that failed to parse appears in the
		// log.
		Utils.e(json);
		
		switch (info.event) {
		case Connect:
			// The connection type is reported first. For P2P and screen-share connections a
			// stream-added call follows, and onError with the same peer value ends every connect.
			// Example: {"type":"connect","peerId":5,"connType":0} calls onConnectionTypeChanged(5,
			// RTCCT_P2P), then onStreamAdded(5), then onError(5). With connType 1 or 2 the middle
			// call is skipped.
			engine.onConnectionTypeChanged(info.errorCode, info.connectionType);
			
			if (info.connectionType == ConnectionType.RTCCT_P2P ||
				info.connectionType == ConnectionType.RTCCT_ScreenShare) {
				engine.onStreamAdded(info.errorCode);	
			}
			
			engine.onError(info.errorCode);
			break;			
		case CloseScreen:
			engine.onPeerLeft(info.errorCode);
			break;
		case CloseStream:
			engine.onStreamRemoved(info.errorCode);
			break;			
		case CreateLocalStream:
			engine.onStreamEvent(info.errorCode);
			break;
		// The whole CallInfo goes to the engine here, carrying the candidate text in streamId,
		// sdpMid in remoteName and the line index in duration.
		case ICECandidate:
			engine.onCallEnded(info);
			break;
		case Mute:
			// The audio flag from the JSON arrives in screenSharing and the video flag in
			// hasVideo, and they are passed in that order.
			engine.setMediaState(info.screenSharing, info.hasVideo);
			break;
		case OpenScreen:
			engine.onPeerTalking(info.errorCode);
			break;
		case Receive:
			engine.onConnectionTypeChanged(info.errorCode, info.connectionType);
			break;
		case SDPAnswer:
			engine.onCallStarted(info);
			break;
		case SDPOffer:
			// Two calls in this order: first the offer CallInfo, then a quality notice for the
			// same peer value.
			engine.onCallUpdated(info);
			engine.onQualityChanged(info.errorCode);
			break;
		case SetCaptureDevice:			
			engine.setCameraType(info.camera);
			break;
		case SetMediaInfo:
			engine.onCallCreated(info);
			break;
		case SetProximityState:
			// The proximityState key from the JSON is carried in talking and passed on to
			// setMuted.
			engine.setMuted(info.talking);
			break;
		case SetVideoProfile:
			engine.onCallConnecting(info);
			break;
		case Shutdown:
			// Shutdown, ShareScreen and UnshareScreen pass no fields to the engine; only the event
			// matters.
			engine.hangUp();
			break;
		case ShareScreen:
			engine.start();
			break;
		case UnshareScreen:
			engine.stop();
			break;			
		// Events without a case here, such as the On-prefixed events used for outgoing messages,
		// are ignored.
		default:
			break;
		}
	}
	
	@Keep
	public String receiveMessage() {
		// Pulls rather than pushes: each call serializes whatever the engine reports as its
		// current call at that moment. The JSON is logged before it is returned.
		String json = serialize(engine.getCurrentCall());
		Utils.e(json);
		return json;
    }
	
	/**
	 * Builds one JSON object whose type and keys depend on info.event; an event with no case gives
	 * an empty object. A JSONException stops the filling, and the keys already put are still
	 * returned. Example: an OnPeerTalking event with errorCode 7 and connected true yields an
	 * object with type onPeerTalking, peerId 7 and isTalking true.
	 */
	private String serialize(CallInfo info) {
        JSONObject jsonObj = new JSONObject();
        
        try {
            switch (info.event) {
            case OnSDPOffer:
                jsonObj.put("type", "onSDPOffer");
                jsonObj.put("peerId", info.errorCode);
                jsonObj.put("sdp", info.streamId);
                break;
            case OnSDPAnswer:
                jsonObj.put("type", "onSDPAnswer");
                jsonObj.put("peerId", info.errorCode);
                jsonObj.put("sdp", info.streamId);
                break;
            case OnCloseScreen:
                jsonObj.put("type", "onCloseScreen");
                jsonObj.put("peerId", info.errorCode);
                break;
            case OnCloseStream:
                jsonObj.put("type", "onCloseMediaStream");
                jsonObj.put("peerId", info.errorCode);
                break;
            case OnICECandidate:
                jsonObj.put("type", "onIceCandidate");
                jsonObj.put("peerId", info.errorCode);
                jsonObj.put("sdp", info.streamId);
                jsonObj.put("sdpMid", info.remoteName);
                // sdpMLineIndex is taken from duration, the same field where deserialize stores
                // it.
                jsonObj.put("sdpMLineIndex", info.duration);
                break;               
            case OnLocalScreenSharing:
                jsonObj.put("type", "onLocalScreenSharing");
                jsonObj.put("peerId", info.errorCode);
                jsonObj.put("enabled", info.recording);             
                break;
            case OnMediaInfo:
                jsonObj.put("type", "onMediaInfoChanged");
                jsonObj.put("peerId", info.errorCode);
                // OnMediaInfo, OnOpenScreen and OnChangeStream read info.stats, so stats must be
                // non-null for these events.
                jsonObj.put("width", info.stats.width);
                jsonObj.put("height", info.stats.height);
                jsonObj.put("frameRate", info.stats.frameRate);  
                jsonObj.put("defaultProfile", info.stats.defaultProfile);
                break;
            case OnMute:                
            	jsonObj.put("type", "onMute");
                jsonObj.put("peerId", info.errorCode);
                jsonObj.put("video", info.hasVideo);
                jsonObj.put("audio", info.screenSharing);
                break;
            case OnOpenScreen:
            	jsonObj.put("type", "onOpenScreen");
                jsonObj.put("peerId", info.errorCode);
                jsonObj.put("videoTrack", info.startTime);
				jsonObj.put("width", info.stats.width);
				jsonObj.put("height", info.stats.height);
				jsonObj.put("dpi", info.volume); 
                break;               
            case OnOpenStream: 
            	jsonObj.put("type", "onNewMediaStream");            
                jsonObj.put("peerId", info.errorCode);
                break;              
            case OnPeerTalking:
	            jsonObj.put("type", "onPeerTalking");
                jsonObj.put("peerId", info.errorCode);
                jsonObj.put("isTalking", info.connected);
                break;
            case OnQuality:
                jsonObj.put("type", "onVideoQualityChanged");
                jsonObj.put("peerId", info.errorCode);
                
                // Quality is written as a lower-case word. Any other value leaves the quality key
                // out entirely.
                switch (info.quality) {
				case eRTC_Quality_Average:
					jsonObj.put("quality", "average"); 
					break;
				case eRTC_Quality_Bad:
					jsonObj.put("quality", "bad");
					break;
				case eRTC_Quality_Good:
					jsonObj.put("quality", "good");
                break;
               default:
				break;
                }
                
                break;
            case OnRemoteScreenSharing:
                jsonObj.put("type", "onRemoteScreenSharing");
                jsonObj.put("peerId", info.errorCode);
                jsonObj.put("enabled", info.recording);             
                break;
            case OnChangeCaptureDevice:
                jsonObj.put("type", "onChangeCaptureDevice");
                jsonObj.put("peerId", info.errorCode);
                // Each camera constant is written as the same string that deserialize reads back
                // into it. An unmatched value omits captureDevice.
                switch (info.camera) {
                case BackCamera:
                    jsonObj.put("captureDevice", "backCamera");
                    break;
                case FrontCamera:
                   jsonObj.put("captureDevice", "frontCamera"); 
                   break;
                case None:
                   jsonObj.put("captureDevice", "none");
                   break;
                default:
                   break;
                }
                break;                
            case OnChangeStream:
            	jsonObj.put("type", "onChangeMediaStream");
				jsonObj.put("peerId", info.errorCode);
				jsonObj.put("videoTrack", info.startTime);
				// Both statuses go through statusName, whose switch requires a non-null value.
				jsonObj.put("micStatus", statusName(info.connectStatus));
				jsonObj.put("webcamStatus", statusName(info.screenStatus));
				jsonObj.put("width", info.stats.width);
				jsonObj.put("height", info.stats.height);				
                break;
            case OnShutdown:
            	// onShutdown carries only its type, with no peerId.
            	jsonObj.put("type", "onShutdown");
                break;         
            default: break;
        }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }
	
	/**
	 * Starts from a fresh CallInfo and fills only the fields whose keys are present, so absent
	 * keys keep CallInfo's defaults. A missing or unknown type throws inside the try before any
	 * field is read, so the result then holds only defaults. A later failure keeps whatever was
	 * set before it.
	 */
	private CallInfo deserialize(String json) {
		 CallInfo info = new CallInfo();
		 
	       try {
	           JSONObject jsonObj = new JSONObject(json);

	           if (!jsonObj.has("type")) {
	               throw new Exception("deserialize");
	           }

	           switch (jsonObj.optString("type")) {
	               case "closeMediaStream":
	            	   info.event = CallEvent.CloseStream;
	                   break;
	               case "closeScreenStream":
	            	   info.event = CallEvent.CloseScreen;
	                   break;
	               case "connect":
	            	   info.event = CallEvent.Connect;
	            	   break;
	               case "makeLocalStream":
	            	   info.event = CallEvent.CreateLocalStream;
	            	   break;
	               case "setIceCandidate":
	            	   info.event = CallEvent.ICECandidate;
	            	   break;
	               case "receive":
	            	   info.event = CallEvent.Receive;
	            	   break;
	               case "setSDPAnswer":
	            	   info.event = CallEvent.SDPAnswer;
	            	   break;
	               case "setSDPOffer":
	            	   info.event = CallEvent.SDPOffer;
	            	   break;
	               case "setCaptureDevice":
	            	   info.event = CallEvent.SetCaptureDevice;
	            	   break;
	               case "setMediaInfo":
	            	   info.event = CallEvent.SetMediaInfo;
	            	   break;
	               case "openScreenStream":
	            	   info.event = CallEvent.OpenScreen;
	            	   break;
	               case "setProximityState":
	            	   info.event = CallEvent.SetProximityState;
	            	   break;
	               case "stopScreenSharing":
	            	   info.event = CallEvent.UnshareScreen;
	            	   break;
	               case "startScreenSharing":
	            	   info.event = CallEvent.ShareScreen;
	            	   break;
	               case "mute":
	            	   info.event = CallEvent.Mute;
	            	   break;
	               case "shutdown":
	            	   info.event = CallEvent.Shutdown;
	            	   break;
	               case "setVideoProfile":
	            	   info.event = CallEvent.SetVideoProfile;
	            	   break;
	               default:
	            	   throw new IllegalStateException("Deserialize message: Unexpected value: " + jsonObj.optString("type"));
	           }

	           // Each key is tested with has before reading. A value that cannot be converted
	           // therefore reads as optInt's 0 or optBoolean's false instead of failing.
	           if (jsonObj.has("peerId")) {
	               info.errorCode = jsonObj.optInt("peerId");
	           }
	           if (jsonObj.has("localPeerId")) {
	              jsonObj.optInt("localPeerId");
	           }
	           if (jsonObj.has("sdp")) {
	               info.streamId = jsonObj.optString("sdp");
	           }
	           if (jsonObj.has("sdpMid")) {
	               info.remoteName = jsonObj.optString("sdpMid");
	           }
	           if (jsonObj.has("sdpMLineIndex")) {
	               info.duration = jsonObj.optInt("sdpMLineIndex");
	           }
	           if (jsonObj.has("video")) {
	               info.hasVideo = jsonObj.optBoolean("video");
	           }
	           if (jsonObj.has("audio")) {
	               info.screenSharing = jsonObj.optBoolean("audio");
	           }
	           if (jsonObj.has("width")) {
	               // These writes go into info.stats. If stats were null, the exception would be
	               // caught below and parsing would stop at this point.
	               info.stats.width = jsonObj.optInt("width");
	           }
	           if (jsonObj.has("height")) {
	               info.stats.height = jsonObj.optInt("height");
	           }
	           if (jsonObj.has("frameRate")) {
	               info.stats.frameRate = jsonObj.optInt("frameRate");
	           }  
	           if (jsonObj.has("defaultProfile")){
	        	   info.stats.defaultProfile = jsonObj.optBoolean("defaultProfile");	        		 
	           }
	           if (jsonObj.has("profile")) {	        	   
	        	   // An unrecognised profile string leaves audioMode unchanged; an unrecognised
	        	   // captureDevice below likewise leaves camera unchanged.
	        	   switch (jsonObj.optString("profile")){
	        	   case "default":
						info.audioMode = MicMode.Default;
						break;
					case "low":
		        		info.audioMode = MicMode.Low;	         
						break;
					case "off":
						info.audioMode = MicMode.Mute;
						break;
	        	   }	                          
	           }
	           if (jsonObj.has("captureDevice")) {
	        	   switch (jsonObj.optString("captureDevice")){
	        	   case "backCamera":
	        		   info.camera = CameraType.BackCamera;
	        		   break;
	        	   case "frontCamera":
	        		   info.camera = CameraType.FrontCamera;
	        		   break;
					case "none":
						 info.camera = CameraType.None;
						break;
					default:
						break;
	        	   }
	               
	           }
	           if (jsonObj.has("proximityState")) {
	               info.talking = jsonObj.optBoolean("proximityState");
	           }
	           if (jsonObj.has("connType")) {                   
	                   // connType is numeric: 0 is P2P, 1 local server, 2 remote server and 3
	                   // screen share. Other numbers leave connectionType as it was. Example:
	                   // connType 3 makes the Connect dispatch also call onStreamAdded.
	                   switch (jsonObj.optInt("connType")) {
	                       case 0:
	                    	   info.connectionType = ConnectionType.RTCCT_P2P;
	                           break;
	                       case 1:
	                    	   info.connectionType = ConnectionType.RTCCT_LocalServerBased;
	                           break;
	                       case 2:
	                    	   info.connectionType = ConnectionType.RTCCT_RemoteServerBased;
	                           break;
	                       case 3:
	                    	   info.connectionType = ConnectionType.RTCCT_ScreenShare;
	                           break;    
							default:
								break;
	                   }
	               }
	       } catch (Exception e) {
	           // Every failure ends here, including the deliberate throws for a missing or unknown
	           // type. It prints one console line with the input and does not rethrow, so the
	           // caller always gets a CallInfo.
	           System.out.println("Deserialize exception in "+ json);
	       }

		return info;
	}

	/**
	 * Maps a connection status to its wire string. A null argument makes the switch throw, and any
	 * value without its own case becomes notFound.
	 */
	private String statusName(ConnectStatus connectStatus) {
		switch (connectStatus){
			case Acquired:
				return "acquired";
			case Error:
				return "Error";
			case Busy:
				return "busy";
			case Unknown:
				return "unknown";
			default:
				return "notFound";
		}
	}
}
