// Stand-in for android-async-http 2.x: the multipart/form-data body that RequestParams makes
// when it holds files (httpmime is not among the project's jars).
package com.loopj.android.http.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

class MultipartEntity extends AbstractHttpEntity {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final byte[] CRLF = "\r\n".getBytes(UTF_8);

	static class FilePart {
		final File file;
		final String contentType;

		FilePart(File file, String contentType) {
			this.file = file;
			this.contentType = contentType == null ? "application/octet-stream" : contentType;
		}
	}

	private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
	// Each part is its head (boundary line and part headers) and either bytes or a file.
	private final List<byte[]> heads = new ArrayList<byte[]>();
	private final List<Object> bodies = new ArrayList<Object>();

	MultipartEntity() {
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	void addPart(String name, String value) {
		heads.add(head(name, null, "text/plain; charset=UTF-8"));
		bodies.add(value.getBytes(UTF_8));
	}

	void addPart(String name, FilePart part) {
		heads.add(head(name, part.file.getName(), part.contentType));
		bodies.add(part.file);
	}

	private byte[] head(String name, String fileName, String contentType) {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(quote(name)).append('"');
		if (fileName != null)
			sb.append("; filename=\"").append(quote(fileName)).append('"');
		sb.append("\r\n");
		sb.append("Content-Type: ").append(contentType).append("\r\n");
		if (fileName != null)
			sb.append("Content-Transfer-Encoding: binary\r\n");
		sb.append("\r\n");
		return sb.toString().getBytes(UTF_8);
	}

	private static String quote(String s) {
		return s.replace("\"", "%22").replace("\r", "").replace("\n", "");
	}

	private byte[] tail() {
		return ("--" + boundary + "--\r\n").getBytes(UTF_8);
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public long getContentLength() {
		long length = tail().length;
		for (int i = 0; i < heads.size(); i++) {
			Object body = bodies.get(i);
			length += heads.get(i).length + CRLF.length;
			length += body instanceof File ? ((File) body).length() : ((byte[]) body).length;
		}
		return length;
	}

	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		for (int i = 0; i < heads.size(); i++) {
			out.write(heads.get(i));
			Object body = bodies.get(i);
			if (body instanceof File) {
				InputStream in = new FileInputStream((File) body);
				try {
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) != -1)
						out.write(buffer, 0, read);
				} finally {
					in.close();
				}
			} else {
				out.write((byte[]) body);
			}
			out.write(CRLF);
		}
		out.write(tail());
		out.flush();
	}
}
