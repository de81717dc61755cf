package com.cyvinia.nissasabyan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a SHOUTcast-style live stream, executed with the stream's URL. The status
 * page 7.html at the stream's scheme, host and port holds one line
 * "current,status,peak,max,unique,bitrate,song title"; the song title may hold commas.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
	/**
	 * Both calls come on the main thread. onStatus comes first, with the stream's URL, only when
	 * there is no status: -1 the page is no status line, -2 the page could not be read, -3 the
	 * server answered with an error status. onMetadata then gets StreamMetadata.empty().
	 */
	public interface Callback
	{
		void onMetadata(StreamMetadata metadata);

		void onStatus(String url, int code);
	}

	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	private final Callback callback;
	private String url;
	private int code;

	public StreamInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... params)
	{
		url = params[0];
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
			{
				code = -3;
				return null;
			}
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					page.append(line);
				}
			}
			finally
			{
				reader.close();
			}
			StreamMetadata metadata = parse(page.toString().replaceAll("<[^>]*>", "").trim());
			if (metadata == null)
			{
				code = -1;
			}
			return metadata;
		}
		catch (IOException e)
		{
			code = -2;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private static StreamMetadata parse(String line)
	{
		String[] values = line.split(",", 7);
		if (values.length < 7)
		{
			return null;
		}
		try
		{
			return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata result)
	{
		if (result == null)
		{
			callback.onStatus(url, code);
			result = StreamMetadata.empty();
		}
		callback.onMetadata(result);
	}
}
