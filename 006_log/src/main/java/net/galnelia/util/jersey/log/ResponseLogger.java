package net.galnelia.util.jersey.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Response filter. It writes one "-&lt;status&gt;-res.hdr" file per response and wraps the entity
 * stream so the body is copied to "-res.bdy" as it is written. The base name is built as
 * RequestLogger builds it, so the viewer joins both sides by the request context's hash code.
 * With an entity, the header file is written when the body stream is closed, since the message
 * body writer may still add headers, such as its Content-Type.
 */
@Provider
@Priority(4999)
public class ResponseLogger implements ContainerResponseFilter {

	@Context
	private HttpServletRequest httpServletRequest;

	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
		String base = UniqueDatetime.get() + "-" + ProcessIdentifier.getId() +  String.format("-%08x", requestContext.hashCode());
		File hdrTmp = new File(FileManager.TMP_DIR, base + "-" + responseContext.getStatus() + "-res.hdr.tmp");
		File hdr = new File(FileManager.TMP_DIR, base + "-" + responseContext.getStatus() + "-res.hdr");
		File bdyTmp = new File(FileManager.TMP_DIR, base + "-res.bdy.tmp");
		File bdy = new File(FileManager.TMP_DIR, base + "-res.bdy");
		// 出力ストリームのラップ
		if (responseContext.hasEntity()) {
			OutputStream log = new FileOutputStream(bdyTmp);
			OutputStream output = new LoggingOutputStream(responseContext.getEntityStream(), log, new Runnable() {
				public void run() {
					try {
						writeHeaders(responseContext, hdrTmp, hdr);
					} catch (IOException e) {
						e.printStackTrace();
					}
					bdyTmp.renameTo(bdy);
					FileManager.append(bdy);
				}
			});
			responseContext.setEntityStream(output);
		}
		else {
			writeHeaders(responseContext, hdrTmp, hdr);
		}
	}

	private void writeHeaders(ContainerResponseContext responseContext, File hdrTmp, File hdr) throws IOException {
		BufferedWriter w = null;
		try {
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(hdrTmp), StandardCharsets.UTF_8));
			// Status line, as in HTTP: "HTTP/1.1 200 OK".
			w.write(httpServletRequest.getProtocol());
			w.write(' ');
			w.write(Integer.toString(responseContext.getStatus()));
			if (responseContext.getStatusInfo().getReasonPhrase() != null) {
				w.write(' ');
				w.write(responseContext.getStatusInfo().getReasonPhrase());
			}
			w.write('\r');
			w.write('\n');
			for (String headerName : responseContext.getStringHeaders().keySet()) {
				String headerValue = responseContext.getHeaderString(headerName);
				w.write(headerName);
				w.write(':');
				w.write(' ');
				w.write(headerValue);
				w.write('\r');
				w.write('\n');
			}
			// A blank line ends the header block, so the body follows it in the viewer.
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
	}

}
