package com.selmedex.scramble;

import android.annotation.SuppressLint;

import com.selmedex.client.connection.WebServiceCallback;
import com.selmedex.client.connection.WebServiceRequest;

import java.util.HashMap;

/**
 * A static utility class to load or download any board data
 * */
@SuppressLint("ParserError")
public class BoardManager implements WebServiceCallback {

	private static final String TAG = "BoardManager";
	
	//different boards map
	private static HashMap<String, StringBuilder> boardDataMap=new HashMap<String, StringBuilder>();
	
	/**
	 * The longest time to wait for board data, in milliseconds (12 seconds).
	 */
	private static final int WAIT_DATA_TIMEOUT=12000;
	
	//the board file path
	private String file;
	
	private BoardManager(String file){
		this.file=file;
	}
	
	/**
	 * get the data and return it immediately
	 * */
	public static String getBoardDataSynchronous(String num){
		
		//get the map item
		StringBuilder sb=boardDataMap.get(num);
		
		//make sure the data is ready
		if(sb==null || !checkdata(sb.toString())){
			// a board nobody asked for yet is requested here
			if(sb==null){ loadBoardData(num); sb=boardDataMap.get(num); }
			synchronized (sb) {
				try{
					// Checked again under the lock, so data that arrived meanwhile is not waited
					// for. Returns once the timeout passes even if no data arrived, so the result
					// may still be empty or invalid.
					if(!checkdata(sb.toString())) sb.wait(WAIT_DATA_TIMEOUT);
				}catch(InterruptedException e){}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Try to wake-up the thread to get the game data
	 * */
	public static void loadBoardData(String num){
		
		StringBuilder sb=boardDataMap.get(num);
		if(sb==null || !checkdata(sb.toString())){
			
			//check if the object exssist
			if(sb==null){
				// The builder is created before the request so that onResponseReceived finds it
				// under the same key.
				boardDataMap.put(num, new StringBuilder(4096));
			}
			
			//send the request
			new WebServiceRequest(
					"getDataFromFile", 
					true,
					false,	
					new BoardManager(num), 
					WebServiceRequest.buildProperty("application", "com.selmedex.scramble", String.class), 
					WebServiceRequest.buildProperty("file","b"+num+".trf", String.class)
					).sendRequest();
			
		}else{
			//now we know its the sb, because the null never reaches here
			//and its safe to sync on it
			synchronized (boardDataMap.get(num)) {
				// The data is already valid, so this only wakes any readers still waiting.
				sb.notifyAll();
			}
		}
	}
	
	/**
	 * Sets the response to the board data
	 * */
	@Override
	public void onResponseReceived(Object response) {
		
		if(response==null)return;
		
		// file holds the board number, the same key used in the map.
		StringBuilder sb=boardDataMap.get(file);
		synchronized (sb) {
			if(checkdata(response.toString())){
				// Earlier content is replaced, never appended to.
				if(sb.length()>0)	sb.delete(0, sb.length());
				sb.append(response.toString());
				sb.notifyAll();
			}else{
				// An invalid response triggers another request instead of waking the readers.
				loadBoardData(file);
			}
		}
	}
	
	/**check the data for correctness*/
	public static boolean checkdata(String data){
		
		// Data is valid only if it contains a comma; any exception counts as invalid. For example,
		// "ab,1,2" passes, while "ab" and "" fail on line[1].
		try{
			//divide the data into two parts
			String line[]=data.split(",", 2);
			
			//trays array
			char trays[]=new char[line[0].length()];
			for(int i=0;i<line[0].length();i++){
				trays[i]=line[0].charAt(i);
			}
			
			//get targets data
			line[1].split(",");
		}catch(Throwable t){
			return false;
		}
		return true;
	}

}
