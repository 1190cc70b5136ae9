/*
 * Builds a SOAP 1.1 call for one method and its properties and sends it to the configured service
 * endpoint. run is started on a new thread by sendRequest or sendPersistentRequest. It makes the
 * call on a worker thread, waits for it, and passes the response to the callback.
 * sendSynchronousRequest does the same on the caller's thread and returns the response. A response
 * of null or NULL counts as failure, and one starting with NULLMSG_ carries an error message.
 */
package com.selmedex.client.connection;

import android.util.Log;

import com.selmedex.scramble.notification.Notification;
import com.selmedex.scramble.notification.NotificationPanel;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class WebServiceRequest implements Runnable{
	private final String TAG = "WebServiceRequest";
	
	/**
	 * Can be overridden with the scramble.service.root system property.
	 */
	public static final String SERVICE_ROOT = System.getProperty("scramble.service.root", "http://ws-host.example/services/");	
	public static final String SERVICE ="Service312";
	public static final String NAMESPACE ="http://ws-namespace.example";
	
	private static final int REQUEST_TIMEOUT = 15000;
	
	private static final int PERSISTENT_SLEEP_MIN = 1000;
	private static final int PERSISTENT_SLEEP_MAX = 32000;
	
	/**
	 * Persistent retry delay. It doubles before each sleep and is never reset, so an instance's
	 * retries keep growing until the cap.
	 */
	private int persistentDelay=500;
	
	private SoapSerializationEnvelope envelope;
	private AndroidHttpTransport androidHttpTransport;
	private WebServiceCallback responseCallback;
	
	private Object responder = new Object();
	
	private String methodName;
	private boolean withTimeout;
	private boolean showError;
	private boolean isPersistent=false;
	
	public WebServiceRequest(String methodName, boolean withTimeout, boolean showError, WebServiceCallback onResponse, PropertyInfo... properties)
	{
		this.withTimeout = withTimeout;
		SoapObject request = new SoapObject(NAMESPACE, methodName);
			
		for(PropertyInfo p: properties) request.addProperty(p);
		
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		
		androidHttpTransport = new AndroidHttpTransport(SERVICE_ROOT +SERVICE+"?wsdl");	
		this.methodName = methodName;
		this.showError = showError;
		
		responseCallback = onResponse;
	}
	
	public void run() {
		try{			
			// The call runs on its own thread so the wait below can time out. It starts under the
			// lock, so its notify cannot come before the wait.
			synchronized (responder) {
			new Thread (new Runnable(){
				public void run() {
					try {
						Thread.sleep(5);						
						androidHttpTransport.call(NAMESPACE +"/"+methodName, envelope);
					} 
					catch (Exception e) {
						Log.e(TAG+" Method - "+methodName, ""+e);
					}
			    	
					synchronized (responder) {
					  	responder.notifyAll();
					}
				}
			}).start();
						  	 		   
				// With a timeout, the wait ends after 15 seconds even if the call has not
				// returned.
				if (withTimeout) responder.wait(REQUEST_TIMEOUT);
				else responder.wait();
			}
			
			if (envelope.getResponse()==null || envelope.getResponse().toString().equals("NULL")) {
				if (isPersistent) {
					// Starting from 500, the sleeps go 1000, 2000, 4000 and so on up to 32000 ms.
					// run then repeats on this thread with the same envelope.
					persistentDelay = Math.min(PERSISTENT_SLEEP_MAX, persistentDelay * 2);
					Thread.sleep(Math.min(PERSISTENT_SLEEP_MAX, persistentDelay));
					run();
				}
				else {
					if (showError) NotificationPanel.showNotification(new Notification ("Unable to conenct to server"));					
					responseCallback.onResponseReceived(null);
				}
			}
			// Server error message with words joined by underscores
			else if (envelope.getResponse().toString().startsWith("NULLMSG_")) {
				// substring(8) drops the NULLMSG_ prefix, so NULLMSG_Game_not_found shows "Game
				// not found". This response is not retried even when persistent.
				if (showError) NotificationPanel.showNotification(new Notification(envelope.getResponse().toString().substring(8).replace("_", " ")));
				responseCallback.onResponseReceived(null);
			}
			else responseCallback.onResponseReceived(envelope.getResponse());			
		}
		catch(Throwable e)
		{
			// Any error in the steps above, including one while sleeping before a retry, gives the
			// callback null.
			Log.e(TAG+" Method - "+methodName, ""+e);
			responseCallback.onResponseReceived(null);
		}  	 		 
	}
	
	/**
	 * Blocks the caller until the call returns or times out, and returns null on every failure.
	 * The callback is not used.
	 */
	public Object sendSynchronousRequest(){
		Object response=null;
		try{	
			synchronized (responder) {
			new Thread (new Runnable(){
				public void run() {	
					try {
						Thread.sleep(5);						
						androidHttpTransport.call(NAMESPACE +"/"+methodName, envelope);
					} 
					catch (Exception e) {
						Log.e(TAG+" Method - "+methodName, ""+e);
					}
			    	
					synchronized (responder) {
					  	responder.notifyAll();
					}
				}
			}).start();
						  	 		   
				if (withTimeout) responder.wait(REQUEST_TIMEOUT);
				else responder.wait();
			}
				
			if (envelope.getResponse()==null || envelope.getResponse().toString().equals("NULL")) {
				if (showError) NotificationPanel.showNotification(new Notification("Unable to conenct to server"));
			}
			else if (envelope.getResponse().toString().startsWith("NULLMSG_")) {
				if (showError) NotificationPanel.showNotification(new Notification(envelope.getResponse().toString().substring(8).replace("_", " ")));
			}
			else response=envelope.getResponse();
		}
		catch(Exception e)
		{
			Log.e(TAG+" Method - "+methodName, ""+e);
			if (showError) NotificationPanel.showNotification(new Notification("Unable to conenct to server"));
		}  
		
		return response;
	}
	
	/**
	 * Wraps a name, value and type into a ksoap2 property for the constructor's varargs.
	 */
	public static PropertyInfo buildProperty (String name, Object value, Object type) {
		PropertyInfo pi=new PropertyInfo();
		pi.setName(name);
		pi.setValue(value);
		pi.setType(type);
		return pi;
	}
	
	public void sendRequest() {
		isPersistent=false;
		new Thread(this).start();	
	}
	
	/**
	 * Retries with back-off while the response is null or NULL. Exceptions and NULLMSG_ responses
	 * still end with a null callback.
	 */
	public void sendPersistentRequest() {
		isPersistent=true;
		new Thread(this).start();	
	}
}
