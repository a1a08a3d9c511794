/*
 * Before resource matching, writes each request's client address, request line and headers to a
 * "-req.hdr" file. It also wraps a request body so the bytes Jersey reads are copied to a
 * "-req.bdy" file. Both files are written under ".tmp" names, renamed when complete and then
 * handed to FileManager, where each header file counts as one logged request.
 */
package net.galnelia.util.jersey.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.CloseableService;

/**
 * Priority 4999 is just below Priorities.USER (5000); request filters run in ascending order, so
 * this one runs before user-priority filters.
 */
@Provider
@PreMatching
@Priority(4999)
public class RequestLogger implements ContainerRequestFilter {

	@Context
	private ResourceInfo resourceInfo;

	@Context
	private HttpServletRequest httpServletRequest;

	@Context
	private CloseableService closeableService;

	public void filter(ContainerRequestContext requestContext) throws IOException {
		String base = UniqueDatetime.get() + "-" + ProcessIdentifier.getId() +  String.format("-%08x", requestContext.hashCode());
		File hdrTmp = new File(FileManager.TMP_DIR, base + "-req.hdr.tmp");
		File hdr = new File(FileManager.TMP_DIR, base + "-req.hdr");
		File bdyTmp = new File(FileManager.TMP_DIR, base + "-req.bdy.tmp");
		File bdy = new File(FileManager.TMP_DIR, base + "-req.bdy");
		// ログ出力処理
		BufferedWriter w = null;
		try {
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(hdrTmp), StandardCharsets.UTF_8));
			// リクエスト情報を取得して出力
			String ipAddress = httpServletRequest.getHeader("X-FORWARDED-FOR");
			if (ipAddress == null) {
				ipAddress = httpServletRequest.getRemoteAddr();
			}
			w.write(ipAddress);
			w.write('\r');
			w.write('\n');
			w.write(httpServletRequest.getMethod());
			w.write(' ');
			w.write(httpServletRequest.getRequestURI());
			if (httpServletRequest.getQueryString() != null) {
				w.write('?');
				w.write(httpServletRequest.getQueryString());
			}
			w.write(' ');
			w.write(httpServletRequest.getProtocol());
			w.write('\r');
			w.write('\n');
			for (String headerName : requestContext.getHeaders().keySet()) {
				// getHeaderString joins several values of one header with commas, giving one line
				// per header name.
				String headerValue = requestContext.getHeaderString(headerName);
				w.write(headerName);
				w.write(':');
				w.write(' ');
				w.write(headerValue);
				w.write('\r');
				w.write('\n');
			}
			// A blank line ends the header block, as in HTTP.
			w.write('\r');
			w.write('\n');
			w.close();
			w = null;
			hdrTmp.renameTo(hdr);
			FileManager.append(hdr);
		} finally {
			if (w != null) {
				w.close();
			}
		}
		// 入力ストリームのラップ
		if (requestContext.hasEntity()) {
			OutputStream log = new FileOutputStream(bdyTmp);
			// The body file is renamed and registered only when the stream reaches its end or is
			// closed; until then it keeps its ".tmp" name.
			InputStream input = new LoggingInputStream(requestContext.getEntityStream(), log, new Runnable() {
				public void run() {
					bdyTmp.renameTo(bdy);
					FileManager.append(bdy);
				}
			});
			requestContext.setEntityStream(input);
			// Jersey closes the stream when the request ends, so a body that is not read to its end
			// is still finished.
			closeableService.add(input);
		}
	}

}
