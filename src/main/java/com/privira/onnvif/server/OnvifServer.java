/*
 * Answers SOAP-over-HTTP requests such as GetProfiles and GetStreamUri over raw sockets.
 * initServer accepts connections and gives each one to a HandlerThread. The HandlerThread reads
 * request lines until the SOAP body, reduces its first tag to an operation name and passes that to
 * response. response maps the name to a RespeonXml method, built from the shared ip, port and
 * rtspUrl, and writes the result as an HTTP 200 reply.
 */
package com.privira.onnvif.server;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class OnvifServer {

	/**
	 * Host address passed to each RespeonXml reply; the listening socket does not use it and binds
	 * on all interfaces.
	 */
	private String ip;

	/**
	 * Used both to bind the listening socket and in replies; changing it after initServer has
	 * started does not rebind.
	 */
	private Integer port;

	private String rtspUrl;

	public OnvifServer(String ip, Integer port, String rtspUrl) {
		super();
		this.ip = ip;
		this.port = port;
		this.rtspUrl = rtspUrl;
	}

	/**
	 * Expects three arguments in order: ip, port, RTSP URL; the port must parse as an integer or
	 * Integer.valueOf throws.
	 */
	public static void main(String[] args) {
		new OnvifServer(args[0], Integer.valueOf(args[1]), args[2]).initServer();
	}

	/**
	 * Blocks the caller, since accept waits for each client and the interrupt check runs only
	 * between accepts. Any IOException, including a failed bind, ends the loop as a
	 * RuntimeException.
	 */
	public void initServer() {
		try (ServerSocket serverSocket = new ServerSocket(port)) {
			while (!Thread.currentThread().isInterrupted()) {
				Socket client = serverSocket.accept();
				new HandlerThread(client);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Owns one accepted socket and starts its own thread in the constructor, so creating an
	 * instance is enough to begin handling.
	 */
	private class HandlerThread implements Runnable {
		private Socket socket;

		public HandlerThread(Socket client) {
			socket = client;
			new Thread(this).start();
		}

		public void run() {
			long time = System.currentTimeMillis();
			// Try-with-resources closes the socket even if reading or writing fails.
			try (Socket client = socket) {
				// 读取用户端数据
				InputStreamReader reader = new InputStreamReader(socket.getInputStream());
				BufferedReader bf = new BufferedReader(reader);
				String line = null;
				String operation = "";
				boolean isRunning = true;
				// Reading stops once the body tag is found, so the rest of the request is never
				// consumed. If the stream ends first, operation stays empty.
				while (isRunning && (line = bf.readLine()) != null) {
					if (line.contains("<soap:Body>")) {
						// The request type is the first tag after "<soap:Body>", on its line or the next.
						// Replace order matters: "<trt:GetProfiles/>" loses "trt", then "/>", then
						// "<:", giving "GetProfiles".
						String tag = line.trim().endsWith("<soap:Body>") ? bf.readLine() : line.split("<soap:Body>")[1];
						// 解析出请求类型
						operation = tag.trim().replaceAll(">.*", ">").replace("<tds:", "").replace("trt", "").replace("tptz", "").replace("timg", "").replace("/>", "").replace("<:", "").replace("<", "").replace(">", "");
						isRunning = false;
					}
				}
				// The logged time covers only reading and parsing, measured from thread start.
				System.out.println("请求方法:" + operation + ", 解析请求耗时:" + (System.currentTimeMillis() - time));
				response(socket.getOutputStream(), operation);
				// 关闭
				bf.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void response(OutputStream out, String operation) {
		try {
			// Built anew per request from the current field values, so setter changes show in
			// later replies.
			RespeonXml xml = new RespeonXml(ip, port, rtspUrl);
			String res = "";
			switch (operation) {
			case "CreatePresetTour":
				res = xml.CreatePresetTour("").toString();
				break;
			case "GetAudioEncoderConfiguration":
				res = xml.GetAudioEncoderConfiguration("").toString();
				break;
			case "GetAudioEncoderConfigurationOptions":
				res = xml.GetAudioEncoderConfigurationOptions("").toString();
				break;
			case "GetCapabilities":
				res = xml.GetCapabilities("").toString();
				break;
			case "GetConfigurationOptions":
				res = xml.GetConfigurationOptions("").toString();
				break;
			case "GetDeviceInformation":
				res = xml.GetDeviceInformation("").toString();
				break;
			case "GetMoveOptions":
				res = xml.GetMoveOptions("").toString();
				break;
			case "GetNetworkInterfaces":
				res = xml.GetNetworkInterfaces("").toString();
				break;
			case "GetOptions":
				res = xml.GetOptions("").toString();
				break;
			case "GetOSDOptions":
				res = xml.GetOSDOptions("").toString();
				break;
			case "GetPresets":
				res = xml.GetPresets("").toString();
				break;
			case "GetPresetTours":
				res = xml.GetPresetTours("").toString();
				break;
			case "GetProfiles":
				res = xml.GetProfiles("").toString();
				break;
			case "GetStreamUri":
				res = xml.GetStreamUri("").toString();
				break;
			case "GetSystemDateAndTime":
				res = xml.GetSystemDateAndTime().toString();
				break;
			case "GetVideoAnalyticsConfigurations":
				res = xml.GetVideoAnalyticsConfigurations("").toString();
				break;
			case "GetVideoEncoderConfiguration":
				res = xml.GetVideoEncoderConfiguration("").toString();
				break;
			case "GetVideoEncoderConfigurationOptions":
				res = xml.GetVideoEncoderConfigurationOptions("").toString();
				break;
			case "SetSystemDateAndTime":
				res = xml.SetSystemDateAndTime("").toString();
				break;
			// An unknown or empty operation leaves res empty, so the client still gets a 200 with
			// a blank body.
			default:
				break;
			}
			// No Content-Length is sent; closing the writer closes the socket's output stream,
			// which marks the end of the body.
			OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
			writer.write("HTTP/1.1 200 OK\r\n");
			writer.write("Content-Type: application/soap+xml; charset=UTF-8\r\n");
			writer.write("Date: " + new Date() + "\r\n");
			writer.write("\r\n");
			writer.write("\r\n");
			// Every space character is removed from the XML before sending.
			writer.write(res.replaceAll(" ", "") + "\r\n");
			writer.write("\r\n");
			writer.write("\r\n");
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getRtspUrl() {
		return rtspUrl;
	}

	public void setRtspUrl(String rtspUrl) {
		this.rtspUrl = rtspUrl;
	}
}
