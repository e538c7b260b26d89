/*
 * Runs on the speaker's playback thread. It splits the speaker's text into parts of at most 100
 * characters, breaking after dots where it can. It requests each part as MP3 speech from the
 * online translate speech endpoint and writes it to a temp file. Each file is appended to the
 * speaker's queue, and a PlayNextRunnable thread is started when no player is active. An interrupt
 * stops further requests, and a file finished after the interrupt is dropped together with the
 * queue. Any exception ends the run, posts the error toast and reports completion.
 */
package com.cyrinex.wikileitner;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

final class TtsDownloader implements Runnable
{
    final TextSpeaker speaker;
    TtsDownloader(TextSpeaker t) {speaker = t;}

    public final void run()
    {
        // Newlines become dots and runs of dots collapse into one, so "run\nfast.." becomes
        // "run.fast.".
        String newText = speaker.text.replace('\n', '.');
        newText = newText.replaceAll("\\.+", ".");

        ArrayList<String> textParts = new ArrayList<String>();
        //i is the start of the current part, searchFrom is where the next dot is looked for
        int searchFrom = 0;
        for (int i=0; i<newText.length();)
        {
            //find next dot in the string
            int nextDot = newText.indexOf(".", searchFrom);
            // With no dot left, the rest of the text becomes the last part.
            if (nextDot < 0)
                nextDot = newText.length() - 1;
            else if (nextDot < newText.length()-1 && newText.charAt(nextDot+1) >= '0' && newText.charAt(nextDot+1) <= '9')
            {
                // A dot followed by a digit, as in "2.5", is not a break. The search moves past it
                // while i stays, so the number stays in one part.
                searchFrom = nextDot + 1;
                continue;
            }

            //split overlong parts at whitespace chars to keep each request short
            if (nextDot - i + 1 > 99)
            {
                int start = i;
                for (int j=i+99; j>=i; j--)
                    if (newText.charAt(j) == ' ' || newText.charAt(j) == '\n' || newText.charAt(j) == '\r' || newText.charAt(j) == '\t' || newText.charAt(j) == '\f')
                    {
                        textParts.add(newText.substring(i, j+1));
                        i = j + 1;
                        searchFrom = i;
                        break;
                    }
                // a run with no whitespace is cut after 99 characters
                if (i == start)
                {
                    textParts.add(newText.substring(i, i+99));
                    i += 99;
                    searchFrom = i;
                }
                continue;
            }

            // A part runs from i up to and including the dot.
            String partialText = newText.substring(i, nextDot + 1);
            i = nextDot + 1;
            searchFrom = i;
            textParts.add(partialText);
        }

        HttpClient client = new DefaultHttpClient();
        // Sets a 7-second connect timeout and a 7-second read timeout for each request.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 7000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 7000);
        // Thread.interrupted stops the loop between parts once the playback thread is interrupted.
        for (int i=0; i<textParts.size() && !Thread.interrupted(); i++)
        {
            String textPart = textParts.get(i);

            // total, idx and textlen give the part's position among all parts and its length, and
            // the text is URL-encoded.
            HttpGet request = new HttpGet(String.format(Locale.US, "http://translate.google.com/translate_tts?ie=UTF-8&q=%s&tl=en&total=%d&idx=%d&textlen=%d&tk=131712&client=t&prev=input", Uri.encode(textPart), textParts.size(), i, textPart.length()));
            try
            {
                //run the http request and receive file size
                HttpResponse response = client.execute(request);
                // A response without Content-Length makes getFirstHeader return null, which throws
                // here and ends the run through the catch.
                int responseSize = Integer.parseInt(response.getFirstHeader("Content-Length").getValue());

                //if invalid response, fail on the first part and retry the others
                int responseCode = response.getStatusLine().getStatusCode();
                if ((responseCode != 200 && responseCode != 206) || responseSize <= 0)
                {
                    if (i == 0) throw new Exception("network not found");
                    // Decrementing i before continue makes the loop request the same part again.
                    i--;
                    continue;
                }

                //save the received sound to a temporary file
                InputStream is = response.getEntity().getContent();
                // The file is created in the app's files directory and marked for deletion when
                // the VM exits.
                File outFile = File.createTempFile("tts", ".mp3", new File(App.getFilesDirPath()));
                outFile.deleteOnExit();
                outFile.createNewFile();
                FileOutputStream fs = new FileOutputStream(outFile);
                BufferedOutputStream bs = new BufferedOutputStream(fs, 256 * 1024);

                //write stream to file
                int bufferSize = 1000;
                byte[] data = new byte[bufferSize];
                // Copies in 1000-byte reads until end of stream or an interrupt. A copy cut short
                // by an interrupt is discarded by the block below.
                for (int size = 0; (size = is.read(data)) > 0 && !Thread.currentThread().isInterrupted();)
                {
                    bs.write(data, 0, size);
                }

                //close streams
                bs.close();
                fs.close();
                is.close();

                //add file to queue
                synchronized (speaker.queue)
                {
                    // This check runs under the queue lock, which speakText also holds while it
                    // interrupts and clears playback, so a stopped download doesn't queue its
                    // file.
                    if (!Thread.currentThread().isInterrupted())
                    {
                        speaker.queue.add(outFile);
                        // If a player is already active, the new file just waits in the queue.
                        if (speaker.player == null) new Thread(speaker.playNextRunnable).start();
                    }
                    else
                    {
                        outFile.delete();
                        Iterator<File> iterator = speaker.queue.iterator();
                        while (iterator.hasNext()) iterator.next().delete();
                        speaker.queue.clear();
                        if (speaker.listener != null) speaker.listener.onUtteranceCompleted(null);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The toast is posted to the speaker's handler rather than shown from this
                // background thread.
                speaker.handler.post(new NetworkErrorRunnable(this));
                if (speaker.listener != null) speaker.listener.onUtteranceCompleted(null);
                // Clearing playbackThread under the lock lets the next speakText call start a new
                // download.
                synchronized (speaker.queue) {speaker.playbackThread = null;}
                return;
            }
        }

        //reset playback thread
        synchronized (speaker.queue)
        {
            speaker.playbackThread = null;
        }
    }
}
