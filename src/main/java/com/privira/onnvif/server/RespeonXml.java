/*
 * Builds canned SOAP 1.2 reply envelopes for ONVIF device, media, PTZ and imaging operations and
 * returns each as a StringBuilder. Each public method nests fixed values through el, tt and range,
 * then passes the result to envelope, which wraps it in an element named after the operation plus
 * "Response". Only GetCapabilities, GetNetworkInterfaces and GetStreamUri read the constructor's
 * ip, port and rtspUrl. GetSystemDateAndTime reads the current UTC clock.
 */
package com.privira.onnvif.server;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public class RespeonXml {

	/**
	 * Declares every namespace prefix the replies use (soap, tds, trt, tptz, timg, tt) and opens
	 * the Body that envelope closes.
	 */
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

	/**
	 * The caller passes the bare operation name: "tds:GetCapabilities" becomes a
	 * "<tds:GetCapabilitiesResponse>" element between ENVELOPE and the closing Body and Envelope
	 * tags.
	 */
	private StringBuilder envelope(String name, String content) {
		return new StringBuilder(ENVELOPE + el(name + "Response", content) + "</soap:Body></soap:Envelope>");
	}

	/** OnvifServer strips spaces, so a name's attributes follow line breaks. */
	private static String el(String name, Object content) {
		// Content is joined with string concatenation, so true becomes "true" and 1920 becomes
		// "1920". The closing tag keeps only the text before the first line break, so
		// "trt:Options\ntoken=\"x\"" closes as "</trt:Options>".
		return "<" + name + ">" + content + "</" + name.split("\n")[0] + ">";
	}

	private static String tt(String name, Object value) {
		return el("tt:" + name, value);
	}

	/**
	 * For example, range("XRange", -1, 1) yields
	 * "<tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange>".
	 */
	private static String range(String name, Object min, Object max) {
		return tt(name, tt("Min", min) + tt("Max", max));
	}

	/**
	 * GetProfiles and GetVideoEncoderConfiguration both build their encoder block here, so the two
	 * replies report the same token VideoEncoder_1 and the same H264 1920x1080 stream at 25 fps.
	 */
	private static String videoEncoderConfiguration(String element) {
		return el(element + "\ntoken=\"VideoEncoder_1\"", tt("Encoding", "H264")
				+ tt("Resolution", tt("Width", 1920) + tt("Height", 1080)) + tt("Quality", 5)
				+ tt("RateControl", tt("FrameRateLimit", 25) + tt("EncodingInterval", 1) + tt("BitrateLimit", 4096)));
	}

	public StringBuilder GetDeviceInformation(String request) {
		return envelope("tds:GetDeviceInformation", el("tds:Manufacturer", "Privira") + el("tds:Model", "OnvifServer")
				+ el("tds:FirmwareVersion", "1.0") + el("tds:SerialNumber", "000001") + el("tds:HardwareId", "1.0"));
	}

	public StringBuilder GetCapabilities(String request) {
		String xAddr = tt("XAddr", "http://" + ip + ":" + port + "/onvif/device_service");
		return envelope("tds:GetCapabilities", el("tds:Capabilities", tt("Device", xAddr) + tt("Imaging", xAddr)
				+ tt("Media", xAddr) + tt("PTZ", xAddr)));
	}

	public StringBuilder GetNetworkInterfaces(String request) {
		return envelope("tds:GetNetworkInterfaces", el("tds:NetworkInterfaces\ntoken=\"eth0\"", tt("Enabled", true)
				+ tt("IPv4", tt("Config", tt("Manual", tt("Address", ip))))));
	}

	public StringBuilder GetSystemDateAndTime() {
		// The clock is read once, so every field below comes from the same instant. Values are not
		// zero-padded, so 07:05 is written as Hour 7 and Minute 5.
		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
		return envelope("tds:GetSystemDateAndTime", el("tds:SystemDateAndTime", tt("DateTimeType", "Manual")
				+ tt("DaylightSavings", false) + tt("UTCDateTime", tt("Time", tt("Hour", now.getHour()) + tt("Minute", now.getMinute())
						+ tt("Second", now.getSecond())) + tt("Date", tt("Year", now.getYear()) + tt("Month", now.getMonthValue())
								+ tt("Day", now.getDayOfMonth())))));
	}

	public StringBuilder SetSystemDateAndTime(String request) {
		// Gives an empty "<tds:SetSystemDateAndTimeResponse></tds:SetSystemDateAndTimeResponse>".
		return envelope("tds:SetSystemDateAndTime", "");
	}

	public StringBuilder GetProfiles(String request) {
		return envelope("trt:GetProfiles", el("trt:Profiles\ntoken=\"Profile_1\"", tt("Name", "MainStream")
				+ tt("VideoSourceConfiguration\ntoken=\"VideoSource_1\"", tt("SourceToken", "VideoSource_1"))
				+ videoEncoderConfiguration("tt:VideoEncoderConfiguration")));
	}

	public StringBuilder GetStreamUri(String request) {
		return envelope("trt:GetStreamUri", el("trt:MediaUri", tt("Uri", rtspUrl) + tt("InvalidAfterConnect", false)
				+ tt("InvalidAfterReboot", false) + tt("Timeout", "PT0S")));
	}

	public StringBuilder GetVideoEncoderConfiguration(String request) {
		return envelope("trt:GetVideoEncoderConfiguration", videoEncoderConfiguration("trt:Configuration"));
	}

	public StringBuilder GetVideoEncoderConfigurationOptions(String request) {
		return envelope("trt:GetVideoEncoderConfigurationOptions", el("trt:Options", range("QualityRange", 1, 10)
				+ tt("H264", tt("ResolutionsAvailable", tt("Width", 1920) + tt("Height", 1080))
						+ tt("ResolutionsAvailable", tt("Width", 1280) + tt("Height", 720)) + range("FrameRateRange", 1, 25))));
	}

	public StringBuilder GetAudioEncoderConfiguration(String request) {
		return envelope("trt:GetAudioEncoderConfiguration", el("trt:Configuration\ntoken=\"AudioEncoder_1\"",
				tt("Encoding", "G711") + tt("Bitrate", 64) + tt("SampleRate", 8)));
	}

	public StringBuilder GetAudioEncoderConfigurationOptions(String request) {
		return envelope("trt:GetAudioEncoderConfigurationOptions", el("trt:Options", tt("Options", tt("Encoding", "G711")
				+ tt("BitrateList", tt("Items", 64)) + tt("SampleRateList", tt("Items", 8)))));
	}

	public StringBuilder GetOSDOptions(String request) {
		// Written as literal text because el always adds a separate closing tag and cannot produce
		// this self-closing element.
		return envelope("trt:GetOSDOptions", el("trt:OSDOptions", "<tt:MaximumNumberOfOSDs\nTotal=\"1\"/>" + tt("Type", "Text")
				+ tt("PositionOption", "UpperLeft")));
	}

	public StringBuilder GetVideoAnalyticsConfigurations(String request) {
		return envelope("trt:GetVideoAnalyticsConfigurations",
				el("trt:Configurations\ntoken=\"VideoAnalytics_1\"", tt("Name", "VideoAnalytics")));
	}

	public StringBuilder GetPresets(String request) {
		// The two Preset elements are joined into a single string that becomes the content of one
		// GetPresetsResponse.
		return envelope("tptz:GetPresets", el("tptz:Preset\ntoken=\"1\"", tt("Name", "Preset1"))
				+ el("tptz:Preset\ntoken=\"2\"", tt("Name", "Preset2")));
	}

	public StringBuilder GetPresetTours(String request) {
		return envelope("tptz:GetPresetTours", el("tptz:PresetTour\ntoken=\"PresetTour_1\"", tt("Name", "Tour1")));
	}

	public StringBuilder CreatePresetTour(String request) {
		// The token is fixed, so every call reports the same new tour token.
		return envelope("tptz:CreatePresetTour", el("tptz:PresetTourToken", "PresetTour_2"));
	}

	public StringBuilder GetConfigurationOptions(String request) {
		return envelope("tptz:GetConfigurationOptions", el("tptz:PTZConfigurationOptions", tt("Spaces",
				tt("ContinuousPanTiltVelocitySpace", tt("URI", "http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace")
						+ range("XRange", -1, 1) + range("YRange", -1, 1))) + range("PTZTimeout", "PT1S", "PT60S")));
	}

	public StringBuilder GetOptions(String request) {
		return envelope("timg:GetOptions", el("timg:ImagingOptions", range("Brightness", 0, 100)
				+ range("ColorSaturation", 0, 100) + range("Contrast", 0, 100) + range("Sharpness", 0, 100)));
	}

	public StringBuilder GetMoveOptions(String request) {
		return envelope("timg:GetMoveOptions", el("timg:MoveOptions", tt("Continuous", range("Speed", 0, 1))));
	}
}
