/*
 * Holds one logged request and its response for a viewer list. It stores an identifying timestamp,
 * pid and hash code, the files holding the request, resource, log and response parts, the status,
 * the client address, and HTML rendered from those files. The constructor turns the numeric
 * timestamp into epoch milliseconds. Each file setter clears the HTML derived from that file and
 * the combined html, so callers set files first and then store freshly rendered HTML. The duration
 * is parsed from the request and response header file names and cached once it is computed.
 */
package net.galnelia.util.jersey.log.viewer;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

public class LogListItem {
	/**
	 * Shared placeholder built by the private constructor with every field at its default; its
	 * duration reads -1 because it has no header files.
	 */
	public static final LogListItem EMPTY = new LogListItem();

	private long datetime;
	private String pid;
	private int hashCode;
	private long epochMilli;
	private String ipAddress;
	private int status;
	/**
	 * -1 means not computed yet; see getDurationMillis.
	 */
	private int duration = -1;
	private File requestHeaderFile;
	private File requestBodyFile;
	private File resourceFile;
	private File logFile;
	private File responseHeaderFile;
	private File responseBodyFile;
	private String requestHtml;
	private String logHtml;
	private String resourceHtml;
	private String responseHtml;
	private String html;

	private LogListItem() {
	}

	public LogListItem(long datetime, String pid, int hashCode, File requestHeaderFile) {
		this.datetime = datetime;
		this.pid = pid;
		this.hashCode = hashCode;
		this.requestHeaderFile = requestHeaderFile;

		// datetime must print as at least 19 digits, laid out as yyyyMMddHHmmss plus five fraction
		// digits; for example, fraction 12345 × 10000 = 123450000 ns, which is 123.45 ms. Fewer
		// digits throw StringIndexOutOfBoundsException.
		String s = Long.toString(datetime);
		int year = Integer.parseInt(s.substring(0, 4));
		int month = Integer.parseInt(s.substring(4, 6));
		int dayOfMonth = Integer.parseInt(s.substring(6, 8));
		int hour = Integer.parseInt(s.substring(8, 10));
		int minute = Integer.parseInt(s.substring(10, 12));
		int second = Integer.parseInt(s.substring(12, 14));
		int nanoOfSecond = Integer.parseInt(s.substring(14, 19)) * 10000;

		LocalDateTime t = LocalDateTime.of(year, month, dayOfMonth, hour, minute, second, nanoOfSecond);
		// The local time is converted using the zone offset in effect now, not the offset that
		// applied at that timestamp.
		epochMilli = t.toInstant(ZonedDateTime.now().getOffset()).toEpochMilli();
	}

	public long getDatetime() {
		return datetime;
	}

	public String getPid() {
		return pid;
	}

	public int getHashCode() {
		return hashCode;
	}

	public long getEpochMilli() {
		return epochMilli;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public File getRequestHeaderFile() {
		return requestHeaderFile;
	}

	public void setRequestBodyFile(File file) {
		this.requestBodyFile = file;
		// Dropping requestHtml and html forces callers to render and set both again for the new
		// body file.
		requestHtml = null;
		html = null;
	}

	public File getRequestBodyFile() {
		return requestBodyFile;
	}

	public void setRequestHtml(String html) {
		this.requestHtml = html;
	}

	public String getRequestHtml() {
		return requestHtml;
	}

	public void setResourceFile(File file) {
		resourceFile = file;
		resourceHtml = null;
		html = null;
	}

	public File getResourceFile() {
		return resourceFile;
	}

	public void setResourceHtml(String html) {
		resourceHtml = html;
	}

	public String getResourceHtml() {
		return resourceHtml;
	}

	public void setLogFile(File file) {
		logFile = file;
		logHtml = null;
		html = null;
	}

	public File getLogFile() {
		return logFile;
	}

	public void setLogHtml(String html) {
		logHtml = html;
	}

	public String getLogHtml() {
		return logHtml;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setResponseHeaderFile(File file) {
		responseHeaderFile = file;
		responseHtml = null;
		html = null;
	}

	public File getResponseHeaderFile() {
		return responseHeaderFile;
	}

	public void setResponseBodyFile(File file) {
		responseBodyFile = file;
		responseHtml = null;
		html = null;
	}

	public File getResponseBodyFile() {
		return responseBodyFile;
	}

	public void setResponseHtml(String html) {
		responseHtml = html;
	}

	public String getResponseHtml() {
		return responseHtml;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHtml() {
		return html;
	}

	/**
	 * The result is cached in duration once it is non-negative. If either header file is missing,
	 * it returns -1 without caching, so a call made after setResponseHeaderFile can still succeed.
	 */
	public int getDurationMillis() {
		if (duration < 0) {
			if (requestHeaderFile == null ||
				responseHeaderFile == null) {
				return -1;
			}

			// Both file names must start with the same 19-digit timestamp layout that the
			// constructor parses.
			String req = requestHeaderFile.getName();
			int req_year = Integer.parseInt(req.substring(0, 4));
			int req_month = Integer.parseInt(req.substring(4, 6));
			int req_dayOfMonth = Integer.parseInt(req.substring(6, 8));
			int req_hour = Integer.parseInt(req.substring(8, 10));
			int req_minute = Integer.parseInt(req.substring(10, 12));
			int req_second = Integer.parseInt(req.substring(12, 14));
			int req_nanoOfSecond = Integer.parseInt(req.substring(14, 19)) * 10000;

			LocalDateTime start = LocalDateTime.of(
				req_year,
				req_month,
				req_dayOfMonth,
				req_hour, req_minute, req_second, req_nanoOfSecond
			);

			String res = responseHeaderFile.getName();
			int res_year = Integer.parseInt(res.substring(0, 4));
			int res_month = Integer.parseInt(res.substring(4, 6));
			int res_dayOfMonth = Integer.parseInt(res.substring(6, 8));
			int res_hour = Integer.parseInt(res.substring(8, 10));
			int res_minute = Integer.parseInt(res.substring(10, 12));
			int res_second = Integer.parseInt(res.substring(12, 14));
			int res_nanoOfSecond = Integer.parseInt(res.substring(14, 19)) * 10000;

			LocalDateTime end = LocalDateTime.of(
				res_year,
				res_month,
				res_dayOfMonth,
				res_hour, res_minute, res_second, res_nanoOfSecond
			);

			// Whole milliseconds from start to end; for example, fractions 12345 and 14345 in the
			// same second give 20 ms. A negative result is not cached and is recomputed on the
			// next call.
			duration = (int)start.until(end, ChronoUnit.MILLIS);
		}

		return duration;
	}
}
