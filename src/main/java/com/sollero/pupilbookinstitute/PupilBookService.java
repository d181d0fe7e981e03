/*
 * Runs as a scheduled job that polls a remote endpoint for institute messages sent to the mobile
 * numbers stored on the device, saves them and alerts the user. onStartJob hands off to
 * doBackgroundWork. On its own thread, doBackgroundWork reads the stored numbers and the last
 * saved message id from DBAdapter and posts them as a form body. It then parses the JSON reply's
 * user_data array into the messages table and calls displayNotification when any row was saved.
 * displayNotification registers the channel, posts a notification that opens MainActivity and
 * plays the default notification sound through Notify.
 */
package com.sollero.pupilbookinstitute;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PupilBookService extends JobService {

    /**
     * Opened anew on each job run and closed at the end of that run; BackGround_Refresh also
     * writes through whichever instance this field holds.
     */
    public DBAdapter myDb;
    public Context ctx = this;
    /**
     * Shared by the channel registration and both notification builders, so every notification
     * posted here goes to this one channel.
     */
    private final String CHANNEL_ID = "pupil_book_institute_notification";
    /**
     * Every notification is posted under this one id, so a newer alert replaces the earlier one
     * instead of stacking beside it.
     */
    private final int NOTIFICATION_ID = 1;

    @Override
    public boolean onStartJob(JobParameters params) {
        doBackgroundWork(params);
        // Returning true tells JobScheduler the work goes on after this method returns; the worker
        // thread ends it by calling jobFinished.
        return true;
    }

    private void doBackgroundWork(final JobParameters params)
    {
        // JobService callbacks run on the main thread, so the network and database work is moved
        // to a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    myDb = new DBAdapter(ctx);
                    myDb.open();
                    // With no stored mobile numbers, no request is made and the run just closes
                    // the database and finishes.
                    if (myDb.getRowCountMobileNo()>0)
                    {
                        // Stays 0 when the messages table is empty, so 0 is then sent as last_id.
                        int last_message_id=0;
                        if (myDb.getRowCountMessages()!=0) {
                            last_message_id=myDb.getLastMessageId();
                        }
                        Cursor c = myDb.getAllRowsMobileNo();
                        String numbers="";
                        if (c.moveToFirst()) {
                            boolean flag=true;
                            do {
                                // The first number yields numbers='A', and each later one appends
                                // or id>'N' and numbers='B', where N is the last saved id. With
                                // numbers A and B and last id 5, the result is numbers='A' or
                                // id>'5' and numbers='B'.
                                if (flag==true) {
                                    numbers = "numbers='" + numbers + c.getString(1) + "'";
                                    flag = false;
                                }
                                else {
                                    numbers = numbers + " or id>'" + last_message_id + "' and numbers='" + c.getString(1) + "'";
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                        final String last_id = String.valueOf(last_message_id);
                        String data = "";
                        InputStream is = null;
                        HttpURLConnection conn = null;
                        try {
                            String link = System.getProperty("server.url", "https://api.example") + "/AndroidApp/PupilBookInstitute/get_notification.php";
                            // The whole condition string is URL-encoded as one form value; last_id
                            // needs no encoding since it is a decimal integer.
                            String numbers_post = URLEncoder.encode(numbers, "utf-8");
                            URL url = new URL(link);
                            String data_to_post = "numbers=" + numbers_post + "&last_id=" + last_id;
                            conn = (HttpURLConnection) url.openConnection();
                            // Both timeouts are 15000 ms, so a stalled server ends the request
                            // with an IOException instead of holding the thread.
                            conn.setReadTimeout(15000);
                            conn.setConnectTimeout(15000);
                            conn.setRequestMethod("POST");
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            OutputStream OS = conn.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                            writer.write(data_to_post);
                            writer.flush();
                            // Closing the writer completes the request body before the response is
                            // read.
                            writer.close();
                            OS.close();
                            is = conn.getInputStream();
                            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                            int ch;
                            while ((ch = reader.read()) != -1) {
                                data = data + (char) ch;
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                            // On failure, data holds a prefixed error text rather than JSON. The
                            // JSONObject constructor below then throws, and the outer catch skips
                            // both saving and notifying.
                            data = "M-" + e1.getMessage();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            data = "I-" + e1.getMessage();
                        } finally {
                            try { if (is != null) is.close(); } catch (IOException e1) {e1.printStackTrace();}
                            if (conn != null) conn.disconnect();
                        }
                        // A reply without a user_data array also throws here and is handled by the
                        // outer catch.
                        JSONObject json_data = new JSONObject(data);
                        JSONArray jArray = json_data.getJSONArray("user_data");
                        int count = jArray.length();
                        boolean new_message_flag=false;
                        for(int i = 0; i < count; i++){
                            // A malformed entry is skipped on its own, so the remaining entries in
                            // the array are still saved.
                            try{
                                JSONObject json_user = jArray.getJSONObject(i);
                                myDb.insertRowMessages(json_user.getInt("id"),json_user.getString("poston"),json_user.getString("numbers"),json_user.getString("message"));
                                // Set only after the entry's four fields were read and the insert
                                // call returned.
                                new_message_flag=true;
                            }
                            catch (JSONException e) {e.printStackTrace();}
                        }
                        // At most one notification per run, however many messages arrived.
                        if (new_message_flag==true) {
                            displayNotification();
                        }

                    }
                }
                catch (Exception e) {e.printStackTrace();}
                // Reached after success and after any caught failure, closing the database opened
                // at the start of the run.
                myDb.close();

                // Passing true asks JobScheduler to reschedule this job under its backoff policy,
                // so polling repeats after each run.
                jobFinished(params, true);
            }
        }).start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks for a reschedule when the system stops the job early; nothing here
        // interrupts the worker thread.
        return true;
    }

    /**
     * Performs the same request and save as doBackgroundWork through an AsyncTask. args[0] is the
     * numbers condition and args[1] the last id, and no notification is raised.
     */
    class BackGround_Refresh extends AsyncTask<String,String,String>
    {
        @Override
        protected void onPostExecute(String data) {
            try {
                JSONObject json_data = new JSONObject(data);
                JSONArray jArray = json_data.getJSONArray("user_data");
                int count = jArray.length();
                for(int i = 0; i < count; i++){
                    try{
                        JSONObject json_user = jArray.getJSONObject(i);
                        myDb.insertRowMessages(json_user.getInt("id"),json_user.getString("poston"),json_user.getString("numbers"),json_user.getString("message"));
                    }
                    catch (JSONException e) {e.printStackTrace();}
                }
            }
            catch (JSONException e) {e.getMessage();}
        }

        @Override
        protected String doInBackground(String... args) {
            String numbers = args[0];
            String last_id = args[1];
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                String link = System.getProperty("server.url", "https://api.example") + "/AndroidApp/PupilBookInstitute/get_notification.php";
                numbers = URLEncoder.encode(numbers, "utf-8");
                URL url = new URL(link);
                String data_to_post = "numbers=" + numbers + "&last_id=" + last_id;
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                OutputStream OS = conn.getOutputStream();
                // The body is written with getBytes() in the platform default charset, and no
                // timeouts are set; setDoOutput(true) alone makes HttpURLConnection send a POST.
                OS.write(data_to_post.getBytes());
                OS.flush();
                OS.close();
                is = conn.getInputStream();
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                String data = "";
                int ch;
                while ((ch = reader.read()) != -1) {
                    data = data + (char) ch;
                }
                // The reply text goes to onPostExecute, while a failure returns plain text that
                // makes onPostExecute's JSON parsing throw.
                return data;
            }
            catch (MalformedURLException e1) {e1.printStackTrace();return "Unable To Connect!";}
            catch (IOException e1) {e1.printStackTrace();return "I-"+e1.getMessage();}
            finally {
                try { if (is != null) is.close(); } catch (IOException e1) {e1.printStackTrace();}
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Plays the default notification sound once on the notification stream; the player is released
     * when playback completes or when any step throws.
     */
    public void Notify()
    {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(ctx, notification);
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) { mp.release(); //call this to release the stream
                }
            });
            player.start();
        }
        catch (Exception e) {e.printStackTrace(); player.release();}
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These texts are what the user sees for this channel in the system notification
            // settings.
            String name = "Pupil Book - Institute Notifications";
            String description = "New Notifications From Your Institute";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void displayNotification()
    {
        // Called on every post so the channel exists before the notification is shown; repeating
        // it with the same id does not add a second channel.
        createNotificationChannel();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx,CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.banner);
        mBuilder.setContentTitle("Pupil Book - Notifications");
        mBuilder.setContentText("New Notification From Institute");
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        Intent notificationIntent = new Intent(ctx,MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already at the top of the task
        // instead of starting another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(ctx,0,notificationIntent,0);
        mBuilder.setContentIntent(intent);
        // The notification is removed when the user taps it.
        mBuilder.setAutoCancel(true);
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(ctx);
        managerCompat.notify(NOTIFICATION_ID,mBuilder.build());
        // Sound is played separately through MediaPlayer after posting.
        Notify();
    }

    /**
     * Same steps as displayNotification() except that the body text is the given message.
     */
    public void displayNotification(String Message)
    {
        createNotificationChannel();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx,CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.banner);
        mBuilder.setContentTitle("Pupil Book - Notifications");
        mBuilder.setContentText(Message);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        Intent notificationIntent = new Intent(ctx,MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(ctx,0,notificationIntent,0);
        mBuilder.setContentIntent(intent);
        mBuilder.setAutoCancel(true);
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(ctx);
        managerCompat.notify(NOTIFICATION_ID,mBuilder.build());
        Notify();
    }
}
