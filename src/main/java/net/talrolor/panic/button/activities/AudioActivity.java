/*
 * Lists the files in the 911Security folder of external storage, sorted and shown by name. Tapping
 * one plays it through a single MediaPlayer that the activity owns, resets for each new file and
 * releases in onDestroy. The status line shows that the folder is empty, the name of the file
 * playing, or that a file could not be played.
 */
package net.talrolor.panic.button.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.talrolor.panic.button.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Lists the recordings in external storage's 911Security folder and plays the one tapped. */
public class AudioActivity extends AppCompatActivity {
    /**
     * One player serves the activity's whole lifetime; starting another recording stops the
     * current one through reset.
     */
    private final MediaPlayer player = new MediaPlayer();
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        status = (TextView) findViewById(R.id.audio_status);
        File[] files = new File(Environment.getExternalStorageDirectory() + "/911Security/").listFiles();
        // listFiles returns null when the folder is missing or cannot be read. That case and an
        // empty folder both show the no-recordings text and leave the list without an adapter.
        if (files == null || files.length == 0) {
            status.setText(R.string.no_recordings);
            return;
        }
        // Files compare by their path, and all share the same folder, so this sorts them
        // alphabetically by name.
        Arrays.sort(files);
        final ArrayAdapter<File> recordings = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, files) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                // The default row would show File.toString, which is the full path; the override
                // shows only the file name.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getName());
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.audio_list);
        list.setAdapter(recordings);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(recordings.getItem(position));
            }
        });
    }

    private void play(File recording) {
        try {
            // reset returns the player to idle from any state, so setDataSource is allowed again
            // while a previous file is still playing.
            player.reset();
            player.setDataSource(recording.getAbsolutePath());
            // prepare is synchronous, so the UI thread waits here until the file is ready to play.
            player.prepare();
            player.start();
            status.setText(getString(R.string.playing, recording.getName()));
        } catch (IOException e) {
            status.setText(getString(R.string.cannot_play, recording.getName()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
