package pro.obmetix.app.managers;

import android.content.Context;

import ctb.utils.com.managers.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pro.obmetix.app.util.Utils;

/**
 * Copies a picked image stream into a new file in the app's picture folder, off the UI thread, and
 * reports the file's path; the path is empty when the copy failed.
 */
public class CoppyImageTask extends AsyncTask<InputStream, Void, String>
{
	private Context context;
	private CopyImageInteractionListener listener;

	public CoppyImageTask(Context context, CopyImageInteractionListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(InputStream... streams)
	{
		InputStream in = streams[0];
		FileOutputStream out = null;
		File image = null;
		try
		{
			File folder = Utils.getPickFolder(context);
			if (!folder.exists() && !folder.mkdirs())
			{
				return "";
			}
			image = new File(folder, System.currentTimeMillis() + ".jpg");
			out = new FileOutputStream(image);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			return image.getAbsolutePath();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if (image != null)
			{
				image.delete();
			}
			return "";
		}
		finally
		{
			close(out);
			close(in);
		}
	}

	@Override
	protected void onPostExecute(String path)
	{
		if (listener != null)
		{
			listener.onCopyDone(path);
		}
	}

	private static void close(java.io.Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public interface CopyImageInteractionListener
	{
		void onCopyDone(String path);
	}
}
