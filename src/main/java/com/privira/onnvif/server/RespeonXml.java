package com.privira.onnvif.server;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds the SOAP reply of each ONVIF operation that OnvifServer answers. The server removes every
 * space from a reply, so attributes are separated by line breaks and no value holds a space.
 */
public class RespeonXml {

	private static final String ENVELOPE = "<soap:Envelope\nxmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
			+ "\nxmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\"\nxmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
			+ "\nxmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\"\nxmlns:timg=\"http://www.onvif.org/ver20/imaging/wsdl\""
			+ "\nxmlns:tt=\"http://www.onvif.org/ver10/schema\"><soap:Body>";

	private String ip;

	private Integer port;

	private String rtspUrl;

	public RespeonXml(String ip, Integer port, String rtspUrl) {
		this.ip = ip;
		this.port = port;
		this.rtspUrl = rtspUrl;
	}

	private StringBuilder envelope(String name, String content) {
		return new StringBuilder(ENVELOPE).append("<").append(name).append("Response>").append(content)
				.append("</").append(name).append("Response></soap:Body></soap:Envelope>");
	}

	private static String tt(String name, Object value) {
		return "<tt:" + name + ">" + value + "</tt:" + name + ">";
	}

	private static String range(String name, Object min, Object max) {
		return tt(name, tt("Min", min) + tt("Max", max));
	}

	private static String resolution(int width, int height) {
		return tt("Width", width) + tt("Height", height);
	}

	private static String videoEncoderConfiguration(String element) {
		return "<" + element + "\ntoken=\"VideoEncoder_1\">" + tt("Name", "VideoEncoder") + tt("UseCount", 1)
				+ tt("Encoding", "H264") + tt("Resolution", resolution(1920, 1080)) + tt("Quality", 5)
				+ tt("RateControl", tt("FrameRateLimit", 25) + tt("EncodingInterval", 1) + tt("BitrateLimit", 4096))
				+ "</" + element + ">";
	}

	public StringBuilder GetDeviceInformation(String request) {
		return envelope("tds:GetDeviceInformation", "<tds:Manufacturer>Privira</tds:Manufacturer><tds:Model>OnvifServer</tds:Model>"
				+ "<tds:FirmwareVersion>1.0</tds:FirmwareVersion><tds:SerialNumber>000001</tds:SerialNumber>"
				+ "<tds:HardwareId>1.0</tds:HardwareId>");
	}

	public StringBuilder GetCapabilities(String request) {
		String capabilities = "";
		for (String service : new String[] { "Device", "Imaging", "Media", "PTZ" }) {
			capabilities += tt(service, tt("XAddr", "http://" + ip + ":" + port + "/onvif/device_service"));
		}
		return envelope("tds:GetCapabilities", "<tds:Capabilities>" + capabilities + "</tds:Capabilities>");
	}

	public StringBuilder GetNetworkInterfaces(String request) {
		return envelope("tds:GetNetworkInterfaces", "<tds:NetworkInterfaces\ntoken=\"eth0\">" + tt("Enabled", true)
				+ tt("IPv4", tt("Enabled", true) + tt("Config", tt("Manual", tt("Address", ip) + tt("PrefixLength", 24))
						+ tt("DHCP", false))) + "</tds:NetworkInterfaces>");
	}

	public StringBuilder GetSystemDateAndTime() {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return envelope("tds:GetSystemDateAndTime", "<tds:SystemDateAndTime>" + tt("DateTimeType", "Manual")
				+ tt("DaylightSavings", false) + tt("UTCDateTime", tt("Time", tt("Hour", now.get(Calendar.HOUR_OF_DAY))
						+ tt("Minute", now.get(Calendar.MINUTE)) + tt("Second", now.get(Calendar.SECOND)))
						+ tt("Date", tt("Year", now.get(Calendar.YEAR)) + tt("Month", now.get(Calendar.MONTH) + 1)
								+ tt("Day", now.get(Calendar.DAY_OF_MONTH))))
				+ "</tds:SystemDateAndTime>");
	}

	public StringBuilder SetSystemDateAndTime(String request) {
		return envelope("tds:SetSystemDateAndTime", "");
	}

	public StringBuilder GetProfiles(String request) {
		return envelope("trt:GetProfiles", "<trt:Profiles\nfixed=\"true\"\ntoken=\"Profile_1\">" + tt("Name", "MainStream")
				+ "<tt:VideoSourceConfiguration\ntoken=\"VideoSource_1\">" + tt("Name", "VideoSource") + tt("UseCount", 1)
				+ tt("SourceToken", "VideoSource_1") + "<tt:Bounds\nx=\"0\"\ny=\"0\"\nwidth=\"1920\"\nheight=\"1080\"/>"
				+ "</tt:VideoSourceConfiguration>" + videoEncoderConfiguration("tt:VideoEncoderConfiguration") + "</trt:Profiles>");
	}

	public StringBuilder GetStreamUri(String request) {
		return envelope("trt:GetStreamUri", "<trt:MediaUri>" + tt("Uri", rtspUrl) + tt("InvalidAfterConnect", false)
				+ tt("InvalidAfterReboot", false) + tt("Timeout", "PT0S") + "</trt:MediaUri>");
	}

	public StringBuilder GetVideoEncoderConfiguration(String request) {
		return envelope("trt:GetVideoEncoderConfiguration", videoEncoderConfiguration("trt:Configuration"));
	}

	public StringBuilder GetVideoEncoderConfigurationOptions(String request) {
		return envelope("trt:GetVideoEncoderConfigurationOptions", "<trt:Options>" + range("QualityRange", 1, 10)
				+ tt("H264", tt("ResolutionsAvailable", resolution(1920, 1080)) + tt("ResolutionsAvailable", resolution(1280, 720))
						+ range("FrameRateRange", 1, 25)) + "</trt:Options>");
	}

	public StringBuilder GetAudioEncoderConfiguration(String request) {
		return envelope("trt:GetAudioEncoderConfiguration", "<trt:Configuration\ntoken=\"AudioEncoder_1\">"
				+ tt("Name", "AudioEncoder") + tt("UseCount", 1) + tt("Encoding", "G711") + tt("Bitrate", 64)
				+ tt("SampleRate", 8) + "</trt:Configuration>");
	}

	public StringBuilder GetAudioEncoderConfigurationOptions(String request) {
		return envelope("trt:GetAudioEncoderConfigurationOptions", "<trt:Options>" + tt("Options", tt("Encoding", "G711")
				+ tt("BitrateList", tt("Items", 64)) + tt("SampleRateList", tt("Items", 8))) + "</trt:Options>");
	}

	public StringBuilder GetOSDOptions(String request) {
		return envelope("trt:GetOSDOptions", "<trt:OSDOptions><tt:MaximumNumberOfOSDs\nTotal=\"1\"/>" + tt("Type", "Text")
				+ tt("PositionOption", "UpperLeft") + tt("TextOption", tt("Type", "Plain")) + "</trt:OSDOptions>");
	}

	public StringBuilder GetVideoAnalyticsConfigurations(String request) {
		return envelope("trt:GetVideoAnalyticsConfigurations", "<trt:Configurations\ntoken=\"VideoAnalytics_1\">"
				+ tt("Name", "VideoAnalytics") + tt("UseCount", 1) + "</trt:Configurations>");
	}

	public StringBuilder GetPresets(String request) {
		String presets = "";
		for (int i = 1; i <= 2; i++) {
			presets += "<tptz:Preset\ntoken=\"" + i + "\">" + tt("Name", "Preset" + i) + "</tptz:Preset>";
		}
		return envelope("tptz:GetPresets", presets);
	}

	public StringBuilder GetPresetTours(String request) {
		return envelope("tptz:GetPresetTours", "<tptz:PresetTour\ntoken=\"PresetTour_1\">" + tt("Name", "Tour1") + "</tptz:PresetTour>");
	}

	public StringBuilder CreatePresetTour(String request) {
		return envelope("tptz:CreatePresetTour", "<tptz:PresetTourToken>PresetTour_2</tptz:PresetTourToken>");
	}

	public StringBuilder GetConfigurationOptions(String request) {
		return envelope("tptz:GetConfigurationOptions", "<tptz:PTZConfigurationOptions>"
				+ tt("Spaces", tt("ContinuousPanTiltVelocitySpace", tt("URI", "http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace")
						+ range("XRange", -1, 1) + range("YRange", -1, 1)))
				+ range("PTZTimeout", "PT1S", "PT60S") + "</tptz:PTZConfigurationOptions>");
	}

	public StringBuilder GetOptions(String request) {
		String options = "";
		for (String name : new String[] { "Brightness", "ColorSaturation", "Contrast", "Sharpness" }) {
			options += range(name, 0, 100);
		}
		return envelope("timg:GetOptions", "<timg:ImagingOptions>" + options + "</timg:ImagingOptions>");
	}

	public StringBuilder GetMoveOptions(String request) {
		return envelope("timg:GetMoveOptions", "<timg:MoveOptions>" + tt("Continuous", range("Speed", 0, 1)) + "</timg:MoveOptions>");
	}
}
