/*
 * Starts an OnvifServer in a daemon thread on a free local port and talks to it over raw TCP
 * sockets. Each helper call opens a new connection, checks for an HTTP 200 status line and returns
 * only the body. The tests cover four things: each dispatched operation yields exactly one
 * matching Response element, replies include the server's address, port, current year and RTSP
 * URL, differently laid-out request bodies get the same reply, and an unknown or missing operation
 * gets an empty body.
 */
package com.privira.onnvif.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Year;
import java.time.ZoneOffset;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

public class OnvifServerTest {

	private static OnvifServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Binding to port 0 makes the system choose a free port. The socket is closed when the try
		// block ends, before the server starts, so the server can take that port.
		try (ServerSocket free = new ServerSocket(0)) {
			server = new OnvifServer("127.0.0.2", free.getLocalPort(), "rtsp://127.0.0.1:8554/live");
		}
		Thread thread = new Thread(server::initServer);
		thread.setDaemon(true);
		thread.start();
		// Polls up to 50 times at 100 ms intervals, about five seconds in all, until a connection
		// gets an answer. If no attempt succeeds, the method returns without failing.
		for (int tries = 0; tries < 50; tries++) {
			try {
				send("", true);
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	private static String send(String request, boolean shutOutput) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
			socket.getOutputStream().write(request.getBytes());
			if (shutOutput) {
				// Half-closing the output tells the server that the request has ended. Without it,
				// a request that does not end in a newline could leave the server waiting for more
				// input.
				socket.shutdownOutput();
			}
			// The "\A" delimiter makes next() return everything the server sends until it closes
			// the connection.
			String reply = new Scanner(socket.getInputStream()).useDelimiter("\\A").next();
			assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"));
			// Everything before the blank line that ends the HTTP headers is dropped, and trim
			// removes the separator, so only the body is returned.
			return reply.substring(reply.indexOf("\r\n\r\n")).trim();
		}
	}

	private static String reply(String operation) throws IOException {
		return send("<soap:Body>\n<" + operation + "/>\n</soap:Body>\n", false);
	}

	@Test
	public void everyDispatchedOperationAnswersWithItsResponse() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		for (String operation : new String[] { "tptz:CreatePresetTour", "trt:GetAudioEncoderConfiguration",
				"trt:GetAudioEncoderConfigurationOptions", "tds:GetCapabilities", "tptz:GetConfigurationOptions",
				"tds:GetDeviceInformation", "timg:GetMoveOptions", "tds:GetNetworkInterfaces", "timg:GetOptions",
				"trt:GetOSDOptions", "tptz:GetPresets", "tptz:GetPresetTours", "trt:GetProfiles", "trt:GetStreamUri",
				"tds:GetSystemDateAndTime", "trt:GetVideoAnalyticsConfigurations", "trt:GetVideoEncoderConfiguration",
				"trt:GetVideoEncoderConfigurationOptions", "tds:SetSystemDateAndTime" }) {
			String name = operation.split(":")[1] + "Response";
			InputSource body = new InputSource(new StringReader(reply(operation)));
			// The parse throws on malformed XML, so a count of 1 also proves the reply is
			// well-formed. The "*" namespace matches any prefix, and "tptz:CreatePresetTour" must
			// yield one CreatePresetTourResponse.
			assertEquals(name, 1, factory.newDocumentBuilder().parse(body).getElementsByTagNameNS("*", name).getLength());
		}
	}

	@Test
	public void repliesCarryTheServerValues() throws Exception {
		// The trailing "<" checks that the value ends there, so an address with a longer port
		// number would not match.
		assertTrue(reply("tds:GetCapabilities").contains("http://127.0.0.2:" + server.getPort() + "/onvif/device_service<"));
		assertTrue(reply("tds:GetNetworkInterfaces").contains(">127.0.0.2<"));
		assertTrue(reply("tds:GetSystemDateAndTime").contains("<tt:Year>" + Year.now(ZoneOffset.UTC) + "<"));
		// This changes later GetStreamUri replies, so other tests compare two replies taken under
		// the same setting rather than a fixed URL.
		server.setRtspUrl("rtsp://127.0.0.1:8554/other");
		assertTrue(reply("trt:GetStreamUri").contains(">rtsp://127.0.0.1:8554/other<"));
	}

	@Test(timeout = 9000)
	public void oneLineOrIndentedBodyIsAnswered() throws Exception {
		String uri = reply("trt:GetStreamUri");
		assertEquals(uri, send("<soap:Body><trt:GetStreamUri/></soap:Body>\n", false));
		// This request indents each line and leaves out the closing Body tag, yet it must get the
		// same reply. The timeout makes the test fail instead of hanging if the server waits for
		// more input.
		assertEquals(uri, send(" <soap:Body>\n <trt:GetStreamUri/>\n", false));
	}

	@Test
	public void unknownOrMissingOperationGetsAnEmptyReply() throws Exception {
		assertEquals("", reply("tds:Reboot"));
		// This request has no Body line at all, and half-closing the output lets the server see
		// the end of the request.
		assertEquals("", send("<soap:Envelope/>\n", true));
	}
}
