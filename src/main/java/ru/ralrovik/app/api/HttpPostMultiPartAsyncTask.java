/*
 * Sends a multipart form request off the UI thread and hands the response body, or error text, to
 * the subclass's onPostExecute. execute takes the URL first, then any mix of FileBodyEntity and
 * StringBodyEntity parts. Callers set the verb and an optional progress listener before executing.
 * While the body is written, CountingHttpEntity reports the bytes sent, and these become
 * percentages published to the listener.
 */
package ru.ralrovik.app.api;

import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.ralrovik.app.api.utils.CountingHttpEntity;

public abstract class HttpPostMultiPartAsyncTask extends AsyncTask<Object, Integer, String> {

	public interface DataUploadProgressListener{
		void onProgress(int percent);
	}
	
	private DataUploadProgressListener dataUploadProgressListener = null;
	public enum RequestVerb{GET, POST, PUT, DELETE;}

	private RequestVerb verb = RequestVerb.POST;
	public void setVerb(RequestVerb verb){
		this.verb = verb;
	}

	public void setDataUploadProgressListener(DataUploadProgressListener dataUploadProgressListener) {
		this.dataUploadProgressListener = dataUploadProgressListener;
	}

	private long contentLength = 0;

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// onProgressUpdate runs on the UI thread, so the listener is called there, and with no
		// listener set the progress is dropped.
		if (dataUploadProgressListener != null) {
			dataUploadProgressListener.onProgress(values[0]);
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		String ret = null;
		// params[0] must be the URL string, and every later argument must be a BodyEntity or one
		// of its subclasses to pass the cast.
		String url = (String) params[0];
		ArrayList<BodyEntity> bodyEntities = new ArrayList<>();
		if(params.length>1) {
			for (int i = 1; i < params.length; i++) {
				bodyEntities.add((BodyEntity) params[i]);
			}
		}

		try {
			HttpClient client = new DefaultHttpClient();

			HttpRequestBase request;
			// Only POST and PUT build a request; GET and DELETE reach default, whose exception is
			// caught below and returned as its text.
			switch (verb){
				case POST:
					request = new HttpPost(url);
					break;
				case PUT:
					request = new HttpPut(url);
					break;
				default:
					throw new Exception("Unsupported verb - "+verb.toString());
			}

			// With no parts the request is sent without any body.
			if(!bodyEntities.isEmpty()) {

				final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				for(BodyEntity bodyEntity : bodyEntities){
					if (bodyEntity instanceof FileBodyEntity) {
						FileBodyEntity fileBodyEntity = (FileBodyEntity)bodyEntity;
						final File fileData = new File(fileBodyEntity.filename);
						// A path that is not an existing regular file is skipped without notice,
						// and the request goes out without that part.
						if(fileData.isFile()&&fileData.exists()) {
							builder.addBinaryBody(fileBodyEntity.name, fileData, ContentType.MULTIPART_FORM_DATA, HTTPHelper.getFileNameFromPath(fileBodyEntity.filename));
						}
					}
					else if (bodyEntity instanceof StringBodyEntity){
						StringBodyEntity stringBodyEntity = (StringBodyEntity)bodyEntity;
						builder.addTextBody(stringBodyEntity.name, stringBodyEntity.data);
					}
				}

				HttpEntity entity = builder.build();
				// Stored in a field because the anonymous progress callback below divides by it.
				contentLength = entity.getContentLength();
				((HttpEntityEnclosingRequestBase)request).setEntity(new CountingHttpEntity(entity, new CountingHttpEntity.ProgressListener() {
				    @Override
				    public void transferred(long num) {
				        // Integer percent of the whole body, rounded down: 5000 of 20000 bytes
				        // sent gives 25.
				        int percent = (int)((num*100)/contentLength);
						publishProgress(percent);
				    }
				}));
            }

			HttpResponse response = client.execute(request);
			HttpEntity httpEntity = response.getEntity();

			// A null content stream yields the fixed "Unexpected error!" text instead of a body.
			InputStream inputStream = httpEntity.getContent();
			if (inputStream != null)
				ret = HTTPHelper.convertInputStreamToString(inputStream);
			else
				ret = "Unexpected error!";
		} catch (Throwable ex) {
			// Any failure becomes the exception's text as the result, so onPostExecute receives
			// errors and bodies alike as plain strings.
			ex.printStackTrace();
			ret = ex.toString();
		}

		return ret;
	}

	@Override
	protected abstract void onPostExecute(String result);

	public static class BodyEntity{
		public String name="";
	}

	public static class FileBodyEntity extends BodyEntity{
		public String filename = "";
		public FileBodyEntity(String name, String filename){
			this.filename = filename;
			this.name = name;
		}
	}

	public static class StringBodyEntity extends BodyEntity{
		public String data = "";
		public StringBodyEntity(String name, String data){
			// Text values are URL-encoded when the part is built, so the encoded form is what gets
			// sent.
			this.data = HTTPHelper.urlEncode(data);
			this.name = name;
		}
	}
}
