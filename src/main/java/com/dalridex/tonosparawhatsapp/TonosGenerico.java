/*
 * Lists the tones of one category and drives a bottom player panel that downloads the picked tone,
 * plays it and tracks its progress on a seek bar. Row clicks and the previous and next buttons all
 * go through saveasToPlay: it releases the old player and downloads on a background task, then
 * hands the file to play, whose async prepare ends in onPrepared, which starts playback and the
 * progress runnable. mCurrentTone, mCurrentPosition, mPlaying and mMediaPlayer are shared by the
 * click listeners, the background tasks and the lifecycle callbacks, and onPause releases the
 * player. The set button goes through add, which first obtains the storage permission and then the
 * write-settings grant; saveas downloads the tone and copies it into a media folder, and setTono
 * registers it as the default ringtone, notification or alarm. Share downloads the file and offers
 * it through a chooser.
 */
package com.dalridex.tonosparawhatsapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.commonsware.cwac.provider.StreamProvider;
import com.dalridex.tonosparawhatsapp.Adapters.TonosAdapter;
import com.dalridex.tonosparawhatsapp.Database.FavoritosDao;
import com.dalridex.tonosparawhatsapp.Database.TonosDao;
import com.dalridex.tonosparawhatsapp.Model.Tono;
import com.dalridex.tonosparawhatsapp.mipublicidad.Admob;
import com.dalridex.tonosparawhatsapp.util.AppUtil;
import com.dalridex.tonosparawhatsapp.util.PermissionsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TonosGenerico extends AppCompatActivity  implements MediaPlayer.OnPreparedListener {

    private ImageView ivPrevius;
    TonosAdapter adapter;
    ListView listTonos;
    /**
     * Tone shown in the panel, or null before the first click, in which case the play button does
     * nothing. saveasToPlay compares its finished tone to this field by reference to drop stale
     * downloads.
     */
    private Tono mCurrentTone;
    private ImageView ivShare;
    private ImageView ivNext;
    private ImageView ivPlay;
    private ImageView ivSet;
    /**
     * True from play(), or from a play click, until a pause, completion or onPause. updateProgress
     * does nothing while it is false.
     */
    private boolean mPlaying;
    /**
     * Tone whose set-as request waits on a permission; onResume retries it and clears it.
     */
    private Tono mToneToAdd;
    /** Whether mToneToAdd waits on the write-settings screen rather than on the storage grant. */
    private boolean mAskedWriteSetting;
    /**
     * Null whenever no player exists; stopMediaPlayer releases it and sets it back to null.
     */
    private MediaPlayer mMediaPlayer;
    private ProgressBar pbReproductor;
    private View viewReproductor;
    private TextView tvNombreTono;
    private SeekBar seekBar;
    boolean permission;

    /**
     * Index into the adapter's data, not the list row, taken from getDataPosition. Previous and
     * next keep it within 0 to getDataCount()-1.
     */
    private int mCurrentPosition;
    /**
     * Length in milliseconds read in onPrepared; the completion listener fills the bar to this
     * value.
     */
    private int duration = 0;

    private static final int MY_WRITE_EXTERNAL_STORAGE = 0;
    private static final int PERMISSION_REQUEST_CODE = 1;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private static final int WRITE_PERMISSION_REQUEST = 5000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_fragment_1);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing "categoria" extra gives 0. Id 1 loads getNews, and any other id loads that
        // category's tones.
        int categoriaId = getIntent().getIntExtra("categoria", 0);
        String categoriaNombre = getIntent().getStringExtra("categoria_nombre");

        getSupportActionBar().setTitle(categoriaNombre);

        viewReproductor = findViewById(R.id.loReproductor);
        tvNombreTono = findViewById(R.id.tvTono);
        ivNext = findViewById(R.id.ivRight);
        ivPrevius = findViewById(R.id.ivLeft);
        ivPlay = findViewById(R.id.ivPlay);
        ivShare = findViewById(R.id.ivShare);
        ivSet = findViewById(R.id.ivSet);
        pbReproductor = findViewById(R.id.pbReproductor);
        seekBar = findViewById(R.id.seekBar);

        // getThumb exists only from API 16, so the thumb is tinted only there; the track is tinted
        // on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }
        seekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        // Height comes from AppUtil.getPixels(2, ...). The right margin is half of getPixels(1,
        // ...), truncated to an int, so a value of 3 gives a margin of 1.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.getPixels(2, getApplicationContext()));

        params.setMargins(0, 0, (int) (AppUtil.getPixels(1, this)*.5d), 0);
        seekBar.setLayoutParams(params);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. updateProgress also calls setProgress, which
                // fires this callback with fromUser false; seeking then would fight playback.
                // Progress is in milliseconds because onPrepared sets max to the duration.
                if (fromUser) {
                    if (viewReproductor.getVisibility() == View.VISIBLE) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.seekTo(progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //CARGAMOS EL BANER
        Admob.miPublicidad.baner(findViewById(R.id.ad_view_container), this);

        listTonos = findViewById(R.id.list3);
        // While the panel is hidden the list fills the parent. The first selection swaps this for
        // height 1 and weight 8.3, so the list then shares the space with the panel.
        LinearLayout.LayoutParams paramsList = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listTonos.setLayoutParams(paramsList);

        ArrayList<Tono> data;
        if (categoriaId == 1) {
            data = TonosDao.getInstance(this).getNews();
        }else {
            data = TonosDao.getInstance(this).getAllbyCategoria(categoriaId);
        }
        adapter = new TonosAdapter(this, mAdapterListener, data);
        listTonos.setAdapter(adapter);

        listTonos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The panel is laid out and faded in only on the first selection; later clicks
                // skip this block.
                if (viewReproductor.getVisibility() != View.VISIBLE) {
                    LinearLayout.LayoutParams paramsList = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1, 8.3f);
                    listTonos.setLayoutParams(paramsList);

                    viewReproductor.setVisibility(View.VISIBLE);
                    // setAlpha and animate() need API 12, so older devices show the panel without
                    // the fade.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        viewReproductor.setAlpha(0);
                        viewReproductor.animate().translationY(viewReproductor.getHeight())
                                .alpha(1.0f);
                    }
                }

                // Clears the playing state and the bar before a new tone loads, so the old tone's
                // progress does not carry over.
                mPlaying = false;
                seekBar.setProgress(0);
                // getItem maps a list row to a tone, and getDataPosition maps the row to the data
                // index that previous and next use with getTone. Rows that yield no tone are
                // ignored.
                mCurrentTone = adapter.getItem(position);
                if (mCurrentTone != null) {
                    mCurrentPosition = adapter.getDataPosition(position);
                    adapter.setDataSelection(mCurrentPosition);
                    tvNombreTono.setText(mCurrentTone.getNombre());
                    saveasToPlay(mCurrentTone);
                }


            }
        });
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentTone == null) {
                    return;
                }
                // Icon and mPlaying must change together; updateProgress stops rescheduling once
                // mPlaying is false.
                if (mPlaying) {
                    mPlaying = false;
                    if (mMediaPlayer!=null){
                        mMediaPlayer.pause();
                    }
                    ivPlay.setImageResource(R.drawable.ic_play);
                }else{
                    // An existing player is resumed. If start throws, the tone is loaded again
                    // through saveasToPlay.
                    if (mMediaPlayer!=null){
                        mPlaying = true;
                        try {
                            mMediaPlayer.start();
                            seekBar.postDelayed(updateProgress, 100);
                            ivPlay.setImageResource(R.drawable.ic_pause);
                        } catch (Exception e) {
                            mPlaying = false;
                            seekBar.setProgress(0);
                            saveasToPlay(mCurrentTone);
                        }
                    }else{
                        // No player exists, because onPause, a failed play or a new selection
                        // released it, so the tone is loaded again.
                        mPlaying = false;
                        seekBar.setProgress(0);
                        saveasToPlay(mCurrentTone);
                    }
                }
            }
        });
        ivPrevius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at index 0. The next button stops at getDataCount()-1, so with 5 tones,
                // next at index 4 does nothing.
                if (mCurrentPosition > 0) {
                    mPlaying = false;
                    seekBar.setProgress(0);
                    mCurrentPosition--;
                    adapter.setDataSelection(mCurrentPosition);
                    mCurrentTone = adapter.getTone(mCurrentPosition);
                    tvNombreTono.setText(mCurrentTone.getNombre());
                    saveasToPlay(mCurrentTone);
                }
            }
        });
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPosition < adapter.getDataCount() - 1) {
                    mPlaying = false;
                    seekBar.setProgress(0);
                    mCurrentPosition++;
                    adapter.setDataSelection(mCurrentPosition);
                    mCurrentTone = adapter.getTone(mCurrentPosition);
                    tvNombreTono.setText(mCurrentTone.getNombre());
                    saveasToPlay(mCurrentTone);
                }
            }
        });
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                share(mCurrentTone);
            }
        });

        ivSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(mCurrentTone);
            }
        });

    }
    /**
     * Runs every 100 ms. It reschedules only while the player reports isPlaying, so it ends on
     * pause, completion or release.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // Once a pause, completion or onPause sets mPlaying false, or the player is released,
            // the loop ends without setting progress.
            if (mPlaying && mMediaPlayer!=null) {
                try {
                    if (seekBar != null) {
                        seekBar.setProgress(mMediaPlayer.getCurrentPosition());
                    }
                    if (mMediaPlayer.isPlaying()) {
                        seekBar.postDelayed(updateProgress, 100);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    };

    /**
     * stop, reset and release each sit in their own try, so an exception from one, such as stop on
     * an unprepared player, does not skip the others. The field is nulled so callers see that no
     * player exists. With no player, the method does nothing.
     */
    private void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                // ignore
            }
            try {
                mMediaPlayer.reset();
            } catch (Exception e) {
                // ignore
            }
            try {
                mMediaPlayer.release();
            } catch (Exception e) {
                // ignore
            }
            mMediaPlayer = null;
        }
    }

    /**
     * Toggles a favourite. The tone is looked up by id and name; if absent it is inserted,
     * otherwise it is deleted by id. notifyDataSetChanged then redraws the rows.
     */
    private final TonosAdapter.Listener mAdapterListener = new TonosAdapter.Listener() {
        @Override
        public void onLikeClick(TonosAdapter adapter, View view, int position, int dataPosition) {
            Tono tono = adapter.getItem(position);
            FavoritosDao favoritosDao = FavoritosDao.getInstance(TonosGenerico.this);
            Tono tonoFavorito = favoritosDao.get(tono.getId(), tono.getNombre());
            if (tonoFavorito == null) {
                favoritosDao.insert(tono);
            } else {
                favoritosDao.del(tono.getId());
            }
            adapter.notifyDataSetChanged();
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        // The tone waiting on a permission or system setting is retried on return, once the grant
        // it waited on is held, so a declined request is not made again. The field is cleared
        // first so add() can store it again if access is still missing.
        if (mToneToAdd != null) {
            Tono tono = mToneToAdd;
            mToneToAdd = null;
            if (mAskedWriteSetting ? PermissionsUtils.checkWriteSetting(TonosGenerico.this)
                    : PermissionsUtils.hasPermission(TonosGenerico.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                add(tono);
        }

    }

    private static final int PERMISSIONS_REQUEST_CODE  = 1000;


    /**
     * Checks the storage permission first and the write-settings grant second. For each missing
     * grant it stores the tone, records which grant it waits on and returns. The permission dialog
     * and the settings screen both pause this activity, so onResume performs the retry.
     */
    public void add(final Tono tono) {
        if (PermissionsUtils.hasPermission(TonosGenerico.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            mToneToAdd = tono;
            mAskedWriteSetting = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE);
            return;
        }
        if (!PermissionsUtils.checkWriteSetting(TonosGenerico.this)) {
            mToneToAdd = tono;
            mAskedWriteSetting = true;
            PermissionsUtils.requestWriteSetting(TonosGenerico.this);
            return;
        }
        // Dialog rows 0, 1 and 2 map to the ringtone, notification and alarm types. Each toast
        // appears as soon as saveas starts its task, before the file is copied or set.
        final CharSequence[] items =
                {"Establecer como tono de llamada",
                        "Establecer como SMS/Notificación/Whatsapp",
                        "Establecer como Alarma" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item){
                    case 0:
                        saveas(RingtoneManager.TYPE_RINGTONE,tono);
                        Toast.makeText(getBaseContext(), "Se estableció como tono llamada", Toast.LENGTH_SHORT).show();
                        Admob.miPublicidad.verInterstitialAd();
                        break;
                    case 1:
                        saveas(RingtoneManager.TYPE_NOTIFICATION,tono);
                        Toast.makeText(getBaseContext(), "Se estableció como SMS/Notificación/Whatsapp", Toast.LENGTH_SHORT).show();
                        Admob.miPublicidad.verInterstitialAd();
                        break;
                    case 2:
                        saveas(RingtoneManager.TYPE_ALARM,tono);
                        Toast.makeText(getBaseContext(), "Se estableció como Alarma", Toast.LENGTH_SHORT).show();
                        Admob.miPublicidad.verInterstitialAd();
                        break;

                }
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Works on a copy of the tone, so the caller's resourceId stays unchanged. A download
     * returning null, a copy returning null or an IOException gives null, and onPostExecute shows
     * an error toast. Otherwise setTono runs on the UI thread.
     */
    public void saveas(final int tipo, final Tono tono) {
        new AsyncTask<Void, Void, Tono>() {
            @Override
            protected Tono doInBackground(Void... voids) {
                Tono tonoTmp = new Tono(tono.getId(),tono.getNombre(),tono.getFechaModificacion(),tono.getUrlTono(),tono.getResourceId(),tono.getCategoriaId());
                // The file name is the last URL segment, so ".../a/b.mp3" gives "b.mp3".
                String[] splits = tonoTmp.getUrlTono().split("/");
                String lastPart = splits[splits.length - 1];


                String resourceId = "";
                try {
                    // Types other than the three below fall back to the ringtones folder.
                    String tipoEtiqueta = Environment.DIRECTORY_RINGTONES;
                    switch (tipo){
                        case  RingtoneManager.TYPE_RINGTONE: {tipoEtiqueta = Environment.DIRECTORY_RINGTONES;break;}
                        case RingtoneManager.TYPE_NOTIFICATION: {tipoEtiqueta = Environment.DIRECTORY_NOTIFICATIONS;break;}
                        case  RingtoneManager.TYPE_ALARM: {tipoEtiqueta = Environment.DIRECTORY_ALARMS;break;}
                    }
                    resourceId = AppUtil.downloadFile(tonoTmp.getUrlTono(), lastPart, TonosGenerico.this);
                    Log.i("TAG", "Media folder - path=" + (resourceId != null ? resourceId : "null"));
                    if (resourceId == null) {
                        return null;
                    }
                    //Agregar en directorio principal
                    resourceId = AppUtil.copyToExternalMediaFolder(TonosGenerico.this, tipoEtiqueta, resourceId);
                    if (resourceId==null) return null;

                } catch (IOException e) {
                    return null;
                }

                tonoTmp.setResourceId(resourceId);
                return tonoTmp;
            }

            @Override
            protected void onPostExecute(Tono tono) {
                if (tono == null) {
                    Toast.makeText(TonosGenerico.this, "Error accediendo al almacenamiento", Toast.LENGTH_SHORT).show();
                    return;
                }
                setTono(tipo, tono);
            }
        }.execute();
    }

    /**
     * Builds a media store row with all four type flags false, then sets only the flag that
     * matches tipo. It returns whether the default read back for the type equals the inserted URI.
     */
    private boolean setTono(int tipo, Tono t) {
        String path = t.getResourceId();
        File k = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, t.getNombre());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, t.getNombre());
        values.put(MediaStore.MediaColumns.SIZE, k.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        if (RingtoneManager.TYPE_RINGTONE == tipo) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (RingtoneManager.TYPE_NOTIFICATION == tipo) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        } else if (RingtoneManager.TYPE_ALARM == tipo) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        }

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
        // Deletes any existing row with this path first, so setting the same file again does not
        // leave duplicate entries.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + " LIKE ? ", new String[]{k.getAbsolutePath()});

        Uri uri = getContentResolver().insert(contentUri, values);
        // Without a new entry, the type keeps its current default.
        if (uri == null) {
            return false;
        }
        // Makes the new entry the system default for the type, then reads it back for the
        // comparison at the end.
        RingtoneManager.setActualDefaultRingtoneUri(TonosGenerico.this, tipo, uri);
        Uri uriSet = RingtoneManager.getActualDefaultRingtoneUri(TonosGenerico.this, tipo);


        // Before API 19 the file is also scanned so it appears in the media library. The scan
        // callback does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(TonosGenerico.this,
                    new String[]{k.getAbsolutePath()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        }

        return uri.equals(uriSet);
    }

    /**
     * Downloads the tone and stores the resulting path on the passed tone itself. A failed
     * download returns silently without a message.
     */
    public void share(final Tono tono) {
        new AsyncTask<Void, Void, Tono>() {
            @Override
            protected Tono doInBackground(Void... voids) {
                String[] splits = tono.getUrlTono().split("/");
                String lastPart = splits[splits.length - 1];


                String resourceId = "";
                try {
                    resourceId = AppUtil.downloadFile(tono.getUrlTono(), lastPart, getApplicationContext());

                } catch (IOException e) {
                    return null;
                }
                if (resourceId==null){return null;}
                tono.setResourceId(resourceId);
                return tono;
            }

            @Override
            protected void onPostExecute(Tono tono) {
                if (tono == null) {return;}

                String resourceId = tono.getResourceId();

                File mediaFile = new File(resourceId);
                // Builds a content URI for the file through StreamProvider. The read-grant flag
                // below lets the receiving app open it.
                Uri uri = StreamProvider.getUriForFile(Constants.STREAM_PROVIDER_AUTHORITY, mediaFile);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Tono enviado desde https://play.google.com/store/apps/details?id=com.example.tonos");
                sendIntent.setType("audio/*");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, "Compartir Tono"));
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate( R.menu.menu_main, menu);
        // Sets the activity's own title; the action bar keeps the category title set in onCreate.
        setTitle("Nuevos tonos");
        return true;
    }

    /**
     * Only the config item is handled, by opening AyudaActivity. Returning false lets the up arrow
     * fall through to onSupportNavigateUp.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.config){
            Intent i =  new Intent(getBaseContext(), AyudaActivity.class);
            startActivity(i);
        }

        return false;
    }

    /**
     * Hides play and shows the spinner, then releases the current player so the old tone stops at
     * once. Runs on THREAD_POOL_EXECUTOR, so tasks from quick successive clicks overlap; only the
     * task of the tone picked last plays it.
     */
    public void saveasToPlay(final Tono tono) {
        ivPlay.setVisibility(View.INVISIBLE);
        pbReproductor.setVisibility(View.VISIBLE);
        stopMediaPlayer();

        AsyncTask<Void, Void, Tono> task = new AsyncTask<Void, Void, Tono>() {
            @Override
            protected Tono doInBackground(Void... voids) {
                // If the download throws, resourceId stays empty; if it returns null, null is
                // stored. Either value still reaches play, whose catch restores the play icon when
                // the path cannot be opened.
                String[] splits = tono.getUrlTono().split("/");
                String lastPart = splits[splits.length - 1];
                String resourceId = "";
                try {
                    resourceId = AppUtil.downloadFile(tono.getUrlTono(), lastPart, getApplicationContext());

                } catch (IOException e) {

                }

                // Sets the path on the adapter's own tone object, the same reference that
                // onPostExecute compares with mCurrentTone.
                tono.setResourceId(resourceId);
                return tono;
            }

            @Override
            protected void onPostExecute(Tono tono) {
                // A tone picked later owns the panel, so an earlier download that ends last is
                // dropped.
                if (tono != mCurrentTone) {
                    return;
                }
                pbReproductor.setVisibility(View.GONE);
                ivPlay.setVisibility(View.VISIBLE);
                // Once onPause released the player, the play button loads the tone again.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    return;
                }
                ivPlay.setImageResource(R.drawable.ic_pause);
                play(tono.getResourceId());
            }
        };

        // From API 11, execute() runs tasks one at a time, so the thread pool is named explicitly.
        // Older versions already ran execute() in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }


    }

    /**
     * Sets mPlaying and refreshes the rows before loading. It releases any remaining player again,
     * because another task may have created one. prepareAsync returns at once, and playback starts
     * in onPrepared.
     */
    public void play( String dataSourcePath) {
        mPlaying = true;
        adapter.notifyDataSetChanged();

        try {
            stopMediaPlayer();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(TonosGenerico.this, Uri.parse(dataSourcePath));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(TonosGenerico.this);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Nothing plays: no player is kept, so the play button loads the tone again.
            stopMediaPlayer();
            mPlaying = false;
            ivPlay.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * The bar's max is the duration in milliseconds, and updateProgress sets progress from
     * getCurrentPosition, also in milliseconds. For a 30000 ms tone at 15000 ms, the bar is half
     * full.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        duration = mediaPlayer.getDuration();
        seekBar.setMax(duration);
        // The runnable first runs 100 ms later on the UI thread, after start() below has run, so
        // isPlaying is already true and the loop keeps going.
        seekBar.postDelayed(updateProgress, 100);
        mediaPlayer.start();
        // On completion the icon is reset, the bar is filled to the duration and mPlaying is
        // cleared, which ends the progress loop.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    ivPlay.setImageResource(R.drawable.ic_play);
                    seekBar.setProgress(duration);
                    mPlaying = false;
                }
            });
        Admob.miPublicidad.verInterstitialAd();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onPause(){
        super.onPause();
        mPlaying = false;
        if (ivPlay!=null){
            ivPlay.setImageResource(R.drawable.ic_play);
        }
        stopMediaPlayer();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
