/*
 * Finds nasne devices on the Wi-Fi network using SSDP. When Wi-Fi association is complete and no
 * search is running, start submits a DiscoveryTask to a single-thread executor. The task sends one
 * M-SEARCH datagram and reads replies until it is stopped or a socket read times out. For each
 * reply it fetches the LOCATION description over HTTP. Descriptions whose modelName is nasne are
 * reported with their friendly name and largest usable icon through DiscoveryListener, which hears
 * onStarted, then onDeviceFound for each device, then onFinished when the search ends or cannot
 * start.
 */
package com.ralverio.nasneaccess.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SsdpDiscovery { 

    /**
     * Created on the first getInstance call and kept afterwards, so the contexts passed to later
     * calls are ignored.
     */
    private static SsdpDiscovery instance = null;
    private WifiManager wifiManager = null;
    /**
     * Captured by start and read later by the task to build the HOST line, so it is always set
     * before a task runs.
     */
    private WifiInfo connectionInfo = null;
    private DiscoveryTask task = null;
    /**
     * A single worker thread, so a new search queues behind an earlier one that is still winding
     * down instead of running alongside it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

	private SsdpDiscovery (Context context) {
    	wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
	}
	
    public static SsdpDiscovery getInstance (Context context) {
    	if (instance == null) {
    		instance = new SsdpDiscovery(context);
    	}
		return instance;
	}
    
    public boolean cancel() {
		Boolean cancelled = false;
    	// Only sets the stop flag, which the task notices after its current receive returns,
    	// possibly a full socket timeout later; the reference is dropped at once so start can
    	// queue a new search.
    	if (task != null && task.isRunning()) {
			task.stop();
			task = null;
			cancelled = true;
		}
		return cancelled;
    }
    
    /**
     * Returns true only when a new search was submitted; in every other case the listener gets
     * onFinished at once, so callers can rely on that call either way.
     */
    public boolean start(DiscoveryListener dl, final int timeoutMs) {
    	
    	Boolean started = false;
    	
    	if (task == null || !task.isRunning()) {
	    	connectionInfo = wifiManager.getConnectionInfo();
	    	if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
				task = new DiscoveryTask(dl, timeoutMs);
				executor.submit(task);
				started = true;
			} else {
				if (dl != null) {
					dl.onFinished();
				}
			}
    	} else {
    		if (dl != null) {
    			dl.onFinished();
    		}
    	}
    	
    	return started;
    	
    }
    
    private class DiscoveryTask implements Runnable {
    	
    	/**
    	 * Set by stop from the caller's thread and read by the receive loop between datagrams.
    	 */
    	private boolean stopRequested = false;
    	/**
    	 * True from the start of run until its finally block ends; start and cancel test it.
    	 */
    	private boolean running = false;
    	private int timeoutMs = 0;
    	private DiscoveryListener dl = null;

    	public DiscoveryTask (DiscoveryListener dl, int timeoutMs) { 
    		this.timeoutMs = timeoutMs;
    		this.dl = dl;
    	}
    	
		// Downloads the largest JPEG or PNG icon listed in the device description
		private Drawable fetchIcon (String url, Document xml) throws IOException {
	        NodeList list = xml.getElementsByTagName("icon");
	        if (list != null) {

	        	int width = 0;
	        	int height = 0;
	        	String res = null;
	        	for (int i = 0; i < list.getLength(); ++i) {
	        		boolean valid = true;
	        		int w = 0;
	        		int h = 0;
	        		String urlRes = null;
	        		NodeList nl = list.item(i).getChildNodes();
	        		for (int j = 0; j < nl.getLength(); ++j) {
	        			if (nl.item(j).getNodeName().equals("mimetype")) {
	        				String mimetype = ((Element)nl.item(j)).getTextContent();
	        				if (!mimetype.equals("image/jpeg") && !mimetype.equals("image/png")) {
	        					valid = false;
	        					break;
	        				}
	        			} else if (nl.item(j).getNodeName().equals("width")) {
	        				w = Integer.parseInt(((Element)nl.item(j)).getTextContent());
	        			} else if (nl.item(j).getNodeName().equals("height")) {
	        				h = Integer.parseInt(((Element)nl.item(j)).getTextContent());
	        			} else if (nl.item(j).getNodeName().equals("url")) {
	        				urlRes = ((Element)nl.item(j)).getTextContent();
	        			}
	        		}
	        		// An icon replaces the current choice when either dimension is larger, so
	        		// after a 48x48 icon a 120x32 one is taken; icons with any other mimetype are
	        		// dropped, but an icon with no mimetype element still competes.
	        		if (valid && (w > width || h > height)) {
	        			res = urlRes;
	        			width = w;
	        			height = h;
	        		}
	        	}
	        	if (res != null) {
		        	if (res.charAt(0) != File.separatorChar) {
		        		res = File.separatorChar + res;
		        	}
		        	URL iconUrl = new URL (new URL(url), res);
		        	URLConnection connection = iconUrl.openConnection();
		        	connection.setReadTimeout(30000);
		        	connection.setConnectTimeout(30000);
		        	connection.connect();
		        	InputStream stream = connection.getInputStream();
		        	Drawable icon = Drawable.createFromStream(stream, "");
					stream.close();
		        	return icon;
	        	}
	        }
	        return null;
		}

		// Reads the device description and reports it if the device is a nasne
		private void fetchDevice (String url) throws IOException {
		
    		String ip = url.substring(0,url.lastIndexOf(':')).replace("http://", "");
    		String friendlyName = "";
    		
        	DefaultHttpClient httpClient = new DefaultHttpClient();
        	HttpGet req = new HttpGet (url);
    		
    		HttpResponse response = httpClient.execute(req);
            // Responses other than 200 are ignored without any report to the listener.
            if (response.getStatusLine().getStatusCode() == 200) {
            	InputStream content = response.getEntity().getContent();
            	
            	try {
            		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            		// The description comes from the network: refuse external entities where supported
            		try {
            			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            		} catch (ParserConfigurationException unsupported) {
            			// The parser lacks these features; it is used as it is
            		}
            		Document xml = factory.newDocumentBuilder().parse(content);
            		if (xml != null) {
            			NodeList nl = xml.getElementsByTagName("modelName");
            			if (nl != null && nl.getLength() > 0) {
            				String modelName  = ((Element)nl.item(0)).getTextContent();
            				// Only an exact modelName of nasne leads to a report; the name stays
            				// empty when friendlyName is absent, and the icon may be null.
            				if (modelName.equals("nasne")) {

            					NodeList nl2 = xml.getElementsByTagName("friendlyName");
            					if (nl2 != null && nl2.getLength() > 0) {
            						friendlyName = ((Element)nl2.item(0)).getTextContent();
            					}
            					
            					Drawable icon = fetchIcon (url, xml);
            					
            					if (dl != null) {
            						dl.onDeviceFound(ip, friendlyName, icon);
            					}
            				}
            			}
            		}
            	} catch (ParserConfigurationException pe) {
            		Logger.logException(pe);
            	} catch (SAXException se) {
            		Logger.logException(se);
            	} catch (IOException ioe) {
            		Logger.logException(ioe);
            	}
            	
            	content.close();
            }
            
            httpClient.getConnectionManager().shutdown();
		}
    	
    	public boolean isRunning() {
    		return running;
    	}
    	
    	public void stop() {
    		stopRequested = true;
    	}
    	
		@Override
		public void run() {
			
			running = true;
			
        	// Held for the whole run so multicast replies reach the socket, and released in the
        	// finally block.
        	WifiManager.MulticastLock wml = wifiManager.createMulticastLock("net.nasneaccess.broadcast"); 
        	wml.setReferenceCounted(true); 
       		wml.acquire();

       		if (dl != null) {
       			dl.onStarted();
       		}
       		
            InetAddress group = null;
        	MulticastSocket socket = null;
        	try {
				// The search address is a setting (default: the SSDP multicast group); runs and tests point it at this machine.
				group = InetAddress.getByName(System.getProperty("nasneaccess.ssdp.address", "239.255.255.250"));
            	socket = new MulticastSocket(55320);
				if (group.isMulticastAddress()) socket.joinGroup(group);
        		// Each receive waits at most timeoutMs, and when no reply arrives in that time the
        		// resulting timeout exception ends the loop through the IOException handler, which
        		// is the normal way a search finishes.
        		socket.setSoTimeout(timeoutMs);
        		socket.setBroadcast(true);
        		final MulticastSocket ms = socket;
        		final InetAddress ia = group;
        		Timer timer = new Timer();
        		final Timer t2 = timer;
        		// Leave the multicast group once the search time is over
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Cancelling its own timer ends the timer thread after this single run.
						t2.cancel();
			        	try {
							ms.leaveGroup(ia);
						} catch (IOException e) {
							Logger.logException(e);
						}
					}
				}, timeoutMs);
				
        		// WifiInfo gives the address with the first octet in the lowest byte, so the bytes
        		// are read from low to high: 0x0100A8C0 becomes 192.168.0.1.
        		int ip = connectionInfo.getIpAddress();
        		String ipAddr = String.valueOf((ip >>0)&0xff)+"."+String.valueOf((ip >> 8)&0xff)+"."+String.valueOf((ip >> 16)&0xff)+"."+String.valueOf((ip >> 24)&0xff);
        		String sendMessage = ""
        				+ "M-SEARCH * HTTP/1.1\r\n"
        				+ "HOST: "+ ipAddr +"\r\n"
        				+ "MAN: \"ssdp:discover\"\r\n"
        				+ "MX: "+String.valueOf(timeoutMs/1000)+"\r\n"
        				+ "ST: upnp:rootdevice\r\n";
				DatagramPacket packet = new DatagramPacket(sendMessage.getBytes(), sendMessage.getBytes().length, group, 1900);
				// The search is sent a single time, and every datagram read afterwards is treated
				// as a reply to it.
				socket.send(packet);
        		
				while (!stopRequested) {
	        		byte[] buf = new byte[1024];
					packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					// Only the received length of the 1024-byte buffer is decoded, so bytes from a
					// longer reply beyond the buffer are not seen.
					String message = new String(buf, 0, packet.getLength(), "UTF-8");
					for (String line : message.split("\r\n")) {
						// The match is case-sensitive, and only the first LOCATION line of each
						// reply is used; a device that answers twice is fetched twice.
						if (line.indexOf("LOCATION:") >= 0) {
							String url = line.substring("LOCATION:".length()).trim();
							try {
								fetchDevice (url);
							} catch (IOException e) {
								// A failed description fetch is logged and the loop keeps
								// listening for further replies.
								Logger.logException(e);
							}
							break;
						}
					}
				}
         		
			} catch (SocketException e) {
        		Logger.logException(e);
			} catch (UnknownHostException e) {
				Logger.logException(e);
			} catch (IOException e) {
				Logger.logException(e);
			} finally {
				
				// onFinished runs however the loop ended, including after a cancel or an error
				// before anything was sent.
				if (dl != null) {
					dl.onFinished();
				}
				
				if (socket != null) {
					socket.close();
				}
				
		       	wml.release();
		       	
		    	// Cleared last, after the socket and lock are released.
		    	running = false;
			}
			
		}
    	
    }
    
    public interface DiscoveryListener {
    	void onStarted();
    	void onDeviceFound(String ip, String name, Drawable icon);
    	void onFinished();
    }
	
}
