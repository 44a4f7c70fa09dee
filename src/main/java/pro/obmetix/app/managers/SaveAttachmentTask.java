/*
 * Downloads one link and writes it as a .jpg into a picture folder on external storage, reporting
 * start, percent progress and a true or false result to an optional listener. The task's hooks
 * order the calls: onPreExecute fires onSaveStart, doInBackground fetches and writes,
 * onProgressUpdate forwards percentages and onPostExecute passes the result. A failure thrown
 * while fetching or writing shows an error alert through MainUIHandler with a close button, and
 * the task then returns false.
 */
package pro.obmetix.app.managers;

import android.content.Context;

import ctb.utils.com.managers.AsyncTask;
import ctb.utils.com.utils.SingleMediaScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pro.obmetix.app.R;
import pro.obmetix.app.exceptions.NoSpaceException;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.ConnectionUtil;
import pro.obmetix.app.util.Utils;

public class SaveAttachmentTask extends AsyncTask<String, Integer, Boolean>
{
	private String link;
	private SaveAttachmentInteractionListener listener;
	private Context context;

	public SaveAttachmentTask(SaveAttachmentInteractionListener listener, Context context)
	{
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected void onPreExecute()
	{
		if (listener != null)
		{
			listener.onSaveStart();
		}
	}

	@Override
	protected Boolean doInBackground(String... urls)
	{
		FileOutputStream fileOutput = null;
		HttpClient httpClient = null;
		try
		{
			ConnectionUtil.updateConnectionState();
			httpClient = new DefaultHttpClient();
			// Only the first url is used. It is kept in link, which getLink returns.
			this.link = urls[0];
			HttpGet httpGet = new HttpGet(Utils.getEncodedUrl(link));
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int status = httpResponse.getStatusLine().getStatusCode();
			// A 206 answer is accepted as well as 200. Any other status gives false without an
			// alert.
			if (status == HttpStatus.SC_OK || status == HttpStatus.SC_PARTIAL_CONTENT)
			{
				// A chunked answer has no Content-Length: the entity then gives -1, an unknown length.
				long lengthOfFile = httpResponse.getEntity().getContentLength();
				InputStream inputStream = httpResponse.getEntity().getContent();
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				float total = 0;
				// Without usable external storage the body is never read, and the result is false
				// without an alert.
				if (Utils.canUseExternal(context))
				{
					File folder = Utils.getPickFolder(context);
					if (!folder.exists())
					{
						folder.mkdirs();
					}
					// Free space is checked against Content-Length, when given, before any byte is
					// written, so a full disk fails early with the 1003 alert.
					if (folder.getFreeSpace() < lengthOfFile)
					{
						throw new NoSpaceException();
					}
					Utils.logD(true, "link " + link);
					int startIndex = link.lastIndexOf("/");
					String fileName = link.substring(startIndex, link.indexOf(".", startIndex)) + ".jpg";
					File imagePath = Utils.getFile(folder, fileName);
					// Opening with false as the append flag overwrites any existing file of that
					// name.
					fileOutput = new FileOutputStream(imagePath, false);
					while ((bufferLength = inputStream.read(buffer)) != -1)
					{
						if (isCancelled())
						{
							// A cancel stops the copy mid-stream and returns false. The file keeps
							// the bytes written so far.
							return false;
						}
						fileOutput.write(buffer, 0, bufferLength);
						total += bufferLength;
						// The float total keeps the division fractional. For 512 of 2048 bytes it
						// reports 25. With no length there is no share to report.
						if (lengthOfFile > 0)
						{
							publishProgress((int) ((total / lengthOfFile) * 100));
						}
					}
					new SingleMediaScanner(context, imagePath);
					return true;
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			// Code 1004 covers the FileNotFoundException that FileOutputStream throws when the
			// file cannot be opened for writing.
			MainUIHandler.getInstance().showAlert(AlertObjectUtils.getObjectOfRequestError(1004,
					null, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, DialogViewCreator.negativeDismissListener)));
			return false;
		}
		catch (NoSpaceException e)
		{
			e.printStackTrace();
			MainUIHandler.getInstance().showAlert(AlertObjectUtils.getObjectOfRequestError(1003,
					null, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, DialogViewCreator.negativeDismissListener)));
			return false;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			// Any other failure, network or I/O, ends in code 1005.
			MainUIHandler.getInstance().showAlert(
					AlertObjectUtils.getObjectOfRequestError(1005, null, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON,
							R.string.dialogErrorButtonClose, DialogViewCreator.negativeDismissListener)));
			return false;
		}
		finally
		{
			// Runs on every return path, including cancel and the alert branches. Shutting the
			// client down closes its connection and the response stream.
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			if (fileOutput != null)
			{
				try
				{
					fileOutput.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		if (listener != null)
		{
			// Only the first value is forwarded, because each publishProgress call passes one
			// percentage.
			listener.onPorgress(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (listener != null)
		{
			listener.onSaveFinished(result);
		}
	}

	/**
	 * Null until doInBackground has started.
	 */
	public String getLink()
	{
		return link;
	}

	/**
	 * Callbacks the task makes on its listener. A null listener simply receives none of them.
	 */
	public interface SaveAttachmentInteractionListener
	{
		public void onSaveStart();

		public void onPorgress(int progress);

		public void onSaveFinished(boolean result);
	}
}
