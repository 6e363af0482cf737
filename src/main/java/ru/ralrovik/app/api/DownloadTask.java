package ru.ralrovik.app.api;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Задание на закачку файла (или файлов).
 */
public class DownloadTask extends AsyncTask<Void, Integer, Void> {
	
	/** Перечень файлов для закачки.
		Ключ - URL закачки,
		значение - путь для сохранения файла. */
	protected HashMap<String, String> what = null;
	/** Ошибка, возникшая при закачке */
	protected Exception e = null;

	/** Конструктор получает на входе список файлов (или файл) для закачки */
	public DownloadTask(HashMap<String, String> whatWeWantDownload) {
		what = whatWeWantDownload;
	}

	/**
	 * Files are downloaded one after another. A failure is stored in e and the loop moves on, so e
	 * keeps only the most recent failure.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		int progress = 0;
		int progressMax = what.size();

		for (String url : what.keySet()) {
			try {
			    URL _url = new URL(url);
			    URLConnection connection = _url.openConnection();
			    connection.connect();
			    // this will be useful so that you can show a typical 0-100% progress bar
			    int lengthOfFile = connection.getContentLength();

			    // download the file
			    // both are closed however the copy ends
			    try (InputStream input = new BufferedInputStream(_url.openStream());
			         OutputStream output = new FileOutputStream(what.get(url))) {

			        byte data[] = new byte[10240];
			        long total = 0;
			        long lastProgressUpdateTime = 0;

			        int count;
			        while ((count = input.read(data)) != -1) {
			            total += count;
			            // publishing the progress....
			            if (progressMax == 1 && lengthOfFile > 0 && System.currentTimeMillis() - lastProgressUpdateTime > 1000) {
		                    publishProgress((int) ((total * 100) / lengthOfFile) + 1);
		                    lastProgressUpdateTime = System.currentTimeMillis();
		                }
			            output.write(data, 0, count);
			        }
			        output.flush();
			    }
			} catch (Exception e) {
				this.e = e;
			}
			progress ++;

			// After each file, a single download jumps to 100. With several files, progress counts
			// finished files, e.g. 2 of 3 gives 66.
			if (progressMax == 1)
				publishProgress(100); // TODO тонкость - надо исправить на 99% если был exception
			else
				publishProgress(100 * progress / progressMax);
		}

		return null;
	}
}
