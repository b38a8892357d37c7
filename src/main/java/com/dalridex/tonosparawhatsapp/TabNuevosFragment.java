/*
 * Shows the newest tones from the local database in a list with a player panel below it, and lets
 * the user play, share or like a tone, or set it as ringtone, notification or alarm. The list is
 * filled from TonosDao.getNews when the view is created, and again after AsyncTonos syncs with the
 * web service, which runs only when a connection is present. Picking a row, or stepping with
 * previous/next, goes through saveasToPlay, which downloads the file off the main thread and hands
 * its path to play; the MediaPlayer starts in onPrepared, which also starts the updateProgress
 * loop on the seek bar. Setting a tone runs add, then saveas, then setTono, and add parks the tone
 * in mToneToAdd for onResume while a storage or write-settings grant is missing. Pausing releases
 * the player, and resuming rebuilds the adapter while keeping the selected data position.
 */
package com.dalridex.tonosparawhatsapp;

import android.Manifest;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.commonsware.cwac.provider.StreamProvider;
import com.dalridex.tonosparawhatsapp.Adapters.TonosAdapter;
import com.dalridex.tonosparawhatsapp.Database.FavoritosDao;
import com.dalridex.tonosparawhatsapp.Database.TonosDao;
import com.dalridex.tonosparawhatsapp.Model.Tono;
import com.dalridex.tonosparawhatsapp.mipublicidad.Admob;
import com.dalridex.tonosparawhatsapp.util.AppUtil;
import com.dalridex.tonosparawhatsapp.util.Connectivity;
import com.dalridex.tonosparawhatsapp.util.PermissionsUtils;
import com.dalridex.tonosparawhatsapp.webservices.SyncUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TabNuevosFragment extends Fragment implements MediaPlayer.OnPreparedListener, FragmentLifecycle {

    ListView listTonos;
    private ProgressBar progresbar;

    private TextView tvNombreTono;

    private ImageView ivNext;
    private ImageView ivPrevius;
    private ImageView ivPlay;
    private ImageView ivShare;
    private ImageView ivSet;
    private View viewReproductor;
    private ProgressBar pbReproductor;
    private SeekBar seekBar;

    TonosAdapter adapter;
    MediaPlayer mMediaPlayer;
    /**
     * Length in milliseconds read in onPrepared; it is the seek bar maximum and the progress set
     * when playback completes.
     */
    private int duration = 0;

    /**
     * True while playback is wanted. The play button uses it to choose pause or resume, and
     * updateProgress stops reposting once it is false.
     */
    private boolean mPlaying;

    private Tono mCurrentTone;
    /**
     * Index into the adapter's data rather than a row index, as returned by getDataPosition; -1
     * until a tone is picked. Previous and next keep it within 0 and getDataCount() - 1.
     */
    private int mCurrentPosition = -1;

    boolean permission;
    /**
     * Tone whose set-as dialog waits on a grant; onResume retries add with it and clears it first.
     */
    private Tono mToneToAdd;
    /** Whether mToneToAdd waits on the write-settings screen rather than on the storage grant. */
    private boolean mAskedWriteSetting;
    /**
     * Request code passed with the storage permission request made in add.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0x01;

    /**
     * Shows an interstitial ad only when the host is PrincipalActivity. It runs after each set-as
     * choice and each time a player becomes prepared.
     */
    private void displayInterstitial() {
        if (getActivity() instanceof PrincipalActivity) {
            Admob.miPublicidad.verInterstitialAd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.tab_nuevos_fragment, container, false);

        viewReproductor = rootView.findViewById(R.id.loReproductor);

        tvNombreTono = rootView.findViewById(R.id.tvTono);

        ivNext = rootView.findViewById(R.id.ivRight);
        ivPrevius = rootView.findViewById(R.id.ivLeft);
        ivPlay = rootView.findViewById(R.id.ivPlay);
        ivShare = rootView.findViewById(R.id.ivShare);
        ivSet = rootView.findViewById(R.id.ivSet);
        pbReproductor = rootView.findViewById(R.id.pbReproductor);
        seekBar = rootView.findViewById(R.id.seekBar);

        // The thumb tint is applied from API level 16 up, while the progress drawable is tinted on
        // every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }
        seekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        
        // The bar height comes from AppUtil.getPixels(2, ...), with a right margin of half of
        // getPixels(1), truncated to an int.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                AppUtil.getPixels(2, getActivity())
        );
        params.setMargins(0, 0, (int) (AppUtil.getPixels(1, getActivity()) * 0.5), 0);
        seekBar.setLayoutParams(params);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only drags by the user seek the player. updateProgress sets progress with fromUser
            // false, so its updates never feed back into seekTo, and seeking is skipped while the
            // panel is hidden or no player exists.
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser && viewReproductor.getVisibility() == View.VISIBLE && mMediaPlayer != null)
                    mMediaPlayer.seekTo(progress);
            }
        });

        // The list fills the whole height until the first pick shows the player panel.
        listTonos = rootView.findViewById(R.id.list3);
        LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        listTonos.setLayoutParams(parm);

        TonosDao dao = TonosDao.getInstance(getActivity());
        ArrayList<Tono> tonos = dao.getNews();

        adapter = new TonosAdapter(getActivity(), mAdapterListener, tonos);
        listTonos.setAdapter(adapter);

        listTonos.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // On the first pick the list gets height 1 and weight 8.3, so it shares the
                // LinearLayout with the now visible panel; later picks skip this block.
                if (viewReproductor.getVisibility() != View.VISIBLE) {
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    1,
                                    8.3f
                            );

                    listTonos.setLayoutParams(params);
                    viewReproductor.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        // From API level 12 the panel starts transparent and fades in, moved by
                        // its own current height.
                        viewReproductor.setAlpha(0);
                        viewReproductor.animate().translationY(viewReproductor.getHeight()).alpha(1);
                    }
                }

                // Clears the old playback state before the new tone loads; saveasToPlay releases
                // the previous player.
                mPlaying = false;
                seekBar.setProgress(0);

                // getItem takes the row position, while getDataPosition turns it into the data
                // index that setDataSelection, getTone and previous/next use.
                mCurrentTone = adapter.getItem(position);
                if (mCurrentTone != null) {
                    mCurrentPosition = adapter.getDataPosition(position);

                    adapter.setDataSelection(mCurrentPosition);
                    tvNombreTono.setText(mCurrentTone.getNombre());

                    saveasToPlay(mCurrentTone);
                }

            }

        });

        // Toggles between pausing and resuming the current player; with no tone picked it does
        // nothing.
        ivPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mCurrentTone == null)
                    return;

                if (mPlaying) {
                    mPlaying = false;

                    if (mMediaPlayer != null)
                        mMediaPlayer.pause();
                    ivPlay.setImageResource(R.drawable.ic_play);
                } else {
                    // Resumes the existing player and restarts the progress loop. If start throws,
                    // control falls through to a fresh download.
                    if (mMediaPlayer != null) {
                        mPlaying = true;
                        try {
                            mMediaPlayer.start();
                            seekBar.postDelayed(updateProgress, 100);
                            ivPlay.setImageResource(R.drawable.ic_pause);
                            return;
                        } catch (Exception e) {
                        }
                    }

                    // Reached when no player exists (released on pause or after a failed load) or
                    // start failed, so the tone is fetched and prepared again.
                    mPlaying = false;
                    seekBar.setProgress(0);

                    saveasToPlay(mCurrentTone);
                }
            }
        });

        ivPrevius.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops at the first tone. With mCurrentPosition at -1 nothing happens.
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
                // Stops at the last tone: with 5 tones and position 4, 4 < 4 is false. With
                // position -1 and a non-empty list it moves to index 0.
                if (mCurrentPosition < adapter.getDataCount() - 1) {
                    mPlaying = false;
                    seekBar.setProgress(0);

                    mCurrentPosition ++;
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

        // The spinner is shown while AsyncTonos syncs; the list already shows local data
        // meanwhile.
        progresbar = rootView.findViewById(R.id.tab_nuevos_progress_bar);
        progresbar.setVisibility(View.VISIBLE);

        if (Connectivity.isConnected(getActivity()))
            new AsyncTonos().execute();

        return rootView;
    }

    /**
     * Each of stop, reset and release has its own try, so an exception from one (stop throws
     * IllegalStateException on a player not yet prepared) does not skip the others. Setting the
     * field to null is what the other methods check for "no player".
     */
    private void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
            }

            try {
                mMediaPlayer.reset();
            } catch (Exception e) {
            }

            try {
                mMediaPlayer.release();
            } catch (Exception e) {
            }

            mMediaPlayer = null;
        }
    }

    // Async Task Class
    private class AsyncTonos extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... strings) {
            boolean success = false;
            try {
                SyncUtil sync = new SyncUtil(getActivity());
                success = sync.downloadData();
            } catch (Exception e) {
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The fragment may have been detached while the sync ran, so the views are left alone
            // then.
            Activity activity = getActivity();
            if (activity == null)
                return;

            progresbar.setVisibility(View.GONE);
            if (!success) {
                Toast.makeText(getActivity().getBaseContext(),
                        "Error al actualizar tonos", Toast.LENGTH_LONG).show();
            } else {
                TonosDao dao = TonosDao.getInstance(getActivity());
                ArrayList<Tono> tonos = dao.getNews();

                // The new adapter does not restore the selected position, unlike onResumeFragment.
                adapter = new TonosAdapter(getActivity(), mAdapterListener, tonos);
                listTonos.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeFragment();

        // mToneToAdd is cleared before calling add, so add can store the tone again if a grant is
        // still missing. It is retried only once the grant it waited on is held, so a declined
        // request is not made again on every resume.
        if (mToneToAdd != null) {
            Tono tone = mToneToAdd;
            mToneToAdd = null;
            if (mAskedWriteSetting ? PermissionsUtils.checkWriteSetting(getContext())
                    : PermissionsUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                add(tone);
        }
    }

    /**
     * Needs the storage permission first, then the write-settings grant; only when both are held
     * does it show the three-choice dialog. A missing grant stores the tone and which grant is
     * awaited, then asks for it and returns.
     */
    public void add(final Tono tono) {
        if (PermissionsUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mToneToAdd = tono;
            mAskedWriteSetting = false;
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_CODE
            );
            return;
        } else if (!PermissionsUtils.checkWriteSetting(getContext())) {
            mToneToAdd = tono;
            mAskedWriteSetting = true;
            PermissionsUtils.requestWriteSetting(getContext());
            return;
        }

        // Item indices 0, 1 and 2 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM in the
        // click handler below.
        final CharSequence stditems[] = new CharSequence[]{
                "Establecer como tono de llamada",
                "Establecer como SMS/Notificación/Whatsapp",
                "Establecer como Alarma"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(stditems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        // saveas only starts background work, so the toast below appears before
                        // the download and the system update have finished.
                        saveas(RingtoneManager.TYPE_RINGTONE, tono);
                        Toast.makeText(getActivity().getBaseContext(),
                                "Se estableció como tono llamada",
                                Toast.LENGTH_SHORT).show();
                        displayInterstitial();
                        Log.e("intersticial", "interticial tonos");
                        break;
                    case 1:
                        saveas(RingtoneManager.TYPE_NOTIFICATION, tono);
                        Toast.makeText(
                                getActivity().getBaseContext(),
                                "Se estableció como SMS/Notificación/Whatsapp",
                                Toast.LENGTH_SHORT).show();
                        displayInterstitial();
                        Log.e("intersticial", "interticial tonos");
                        break;
                    case 2:
                        saveas(RingtoneManager.TYPE_ALARM, tono);
                        Toast.makeText(getActivity().getBaseContext(),
                                "Se estableció como Alarma",
                                Toast.LENGTH_SHORT).show();
                        displayInterstitial();
                        Log.e("intersticial", "interticial tonos");
                        break;
                }
                // The dialog is closed for every choice.
                dialog.cancel();
            }

        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Downloads the tone, copies it into the public folder for the type, then on the main thread
     * registers it through setTono. A null activity, a null path or an IOException yields null,
     * and onPostExecute then shows a storage error toast.
     */
    public void saveas(final int type, final Tono tono) {
        AsyncTask<Void, Void, Tono> task = new AsyncTask<Void, Void, Tono>() {

            @Override
            protected Tono doInBackground(Void... voids) {
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return null;

                // Works on a copy, so the setResourceId below does not change the tone held by the
                // adapter.
                Tono savetono = new Tono(tono.getId(),
                        tono.getNombre(), tono.getFechaModificacion(),
                        tono.getUrlTono(), tono.getResourceId(),
                        tono.getCategoriaId());

                // The file name is the last URL segment: a URL ending in "/tonos/campana.mp3"
                // gives "campana.mp3".
                String[] urlSplit = savetono.getUrlTono().split("/");
                String urlFileNamewithtype = urlSplit[urlSplit.length - 1];

                String tonePath = "";
                try {
                    // Ringtones is the fallback folder for any type other than notification or alarm.
                    String directory = Environment.DIRECTORY_RINGTONES;
                    switch (type) {
                        case RingtoneManager.TYPE_RINGTONE:
                            directory = Environment
                                    .DIRECTORY_RINGTONES;
                            break;
                        case RingtoneManager.TYPE_NOTIFICATION:
                            directory = Environment
                                    .DIRECTORY_NOTIFICATIONS;
                            break;
                        case RingtoneManager.TYPE_ALARM:
                            directory = Environment.DIRECTORY_ALARMS;
                            break;
                    }

                    tonePath =
                            AppUtil.downloadFile(savetono.getUrlTono(),
                                    urlFileNamewithtype, activity);
                    if (tonePath == null)
                        return null;

                    // Replaces the download path with the path of the copy in the chosen media
                    // folder; that copy is what setTono registers.
                    tonePath = AppUtil.copyToExternalMediaFolder(activity, directory, tonePath);
                    if (tonePath == null)
                        return null;
                } catch (IOException e) {
                    return null;
                }
                savetono.setResourceId(tonePath);
                return savetono;
            }

            @Override
            protected void onPostExecute(Tono tono) {
                Activity activity = getActivity();
                if (activity == null)
                    return;

                if (tono == null) {
                    Toast.makeText(activity, "Error accediendo al almacenamiento", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The boolean result of setTono is not used here.
                setTono(type, tono);
            }
        };

        task.execute();
    }

    /**
     * Writes a MediaStore audio entry for the file and makes it the system default for the given
     * RingtoneManager type. Returns true only when the insert succeeded and the default read back
     * equals the new URI.
     */
    private boolean setTono(int type, Tono tono) {
        String tonePath = tono.getResourceId();

        // Path of the copied file from saveas, used for the DATA column, the size and the URI
        // lookup.
        File k = new File(tonePath);

        ContentValues values = new ContentValues();
        // Every kind flag starts false, so only the one matching type is set true below; an
        // unknown type leaves all four false.
        values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, tono.getNombre());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, tono.getNombre());
        values.put(MediaStore.MediaColumns.SIZE, k.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        if (RingtoneManager.TYPE_RINGTONE == type) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (RingtoneManager.TYPE_NOTIFICATION == type) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        } else if (RingtoneManager.TYPE_ALARM == type) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        }

        // Chooses the audio content URI that matches where the path lives.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());

        // Replace any existing entry for this file
        getActivity().getContentResolver().delete(uri,
                MediaStore.MediaColumns.DATA + " LIKE ? ", new String[]{k.getAbsolutePath()});

        Uri newUri = getActivity().getApplicationContext()
                .getContentResolver().insert(uri, values);
        // Without a new entry, the type keeps its current default.
        if (newUri == null)
            return false;
        // The default is read back right after being set, so the comparison at the end tells
        // whether the system kept the new URI.
        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), type, newUri);
        Uri uriSet = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), type);

        // Below API level 19 the file is scanned explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String [] filePath = new String [] { k.getAbsolutePath() };
            MediaScannerConnection.scanFile(getActivity(),
                            filePath, null, new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path,Uri uri) {}});
        }

        return newUri.equals(uriSet);
    }

    /**
     * Downloads the tone and offers it to other apps through a chooser. The file is exposed
     * through StreamProvider under Constants.STREAM_PROVIDER_AUTHORITY with a read grant, and no
     * MediaStore entry is made.
     */
    public void share(Tono tono) {
        // Not a copy: setResourceId below changes the same tone the caller passed, which is the
        // adapter's current tone.
        final Tono savetono = tono;

        new AsyncTask<Void, Void, Tono>() {

            @Override
            protected Tono doInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return null;
                String[] urlSplit = savetono.getUrlTono().split("/");
                String urlFileNamewithtype = urlSplit[urlSplit.length - 1];
                String tonePath = "";
                try {
                    tonePath = AppUtil.downloadFile(savetono.getUrlTono(), urlFileNamewithtype, activity);
                } catch (IOException e) {
                    return null;
                }

                if (tonePath == null)
                    return null;

                savetono.setResourceId(tonePath);
                return savetono;
            }

            @Override
            protected void onPostExecute(Tono tono) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // A failed download ends the share silently, with no toast.
                if (tono == null)
                    return;

                String tonePath = tono.getResourceId();
                File mediaFile = new File(tonePath);
                Uri uri =
                        StreamProvider.getUriForFile(Constants.STREAM_PROVIDER_AUTHORITY,
                                mediaFile);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, "Tono enviado desde https://play.google.com/store/apps/details?id=com.wkapp.tonosnotificaciones");

                share.setType("audio/*");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Compartir Tono"));
            }
        }.execute();
    }

    /**
     * Opens AyudaActivity for the config item. It returns false for every item, the handled one
     * included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.config:
                startActivity(new Intent(getActivity(), AyudaActivity.class));
                break;
        }
        return false;
    }

    /**
     * Hides the play button, shows the spinner and releases any current player before downloading.
     * From API level 11 it runs on the thread pool, so quick successive picks download in parallel
     * instead of queuing, and onPostExecute drops the results that are no longer current.
     */
    public void saveasToPlay(final Tono tono) {
        ivPlay.setVisibility(View.INVISIBLE);
        pbReproductor.setVisibility(View.VISIBLE);

        stopMediaPlayer();

        AsyncTask<Void, Void, Tono> task = new AsyncTask<Void, Void, Tono>() {

            @Override
            protected Tono doInBackground(Void... voids) {
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return null;

                // Same last-segment file name as in saveas.
                String[] urlSplit = tono.getUrlTono().split("/");
                String urlFileNamewithtype = urlSplit[urlSplit.length - 1];
                String tonePath = "";
                try {
                    tonePath = AppUtil.downloadFile(tono.getUrlTono(),
                            urlFileNamewithtype, activity);
                } catch (IOException e) {
                    return null;
                }

                if (tonePath == null)
                    return null;

                // Stores the local path on the adapter's own tone object, which is what the
                // identity check against mCurrentTone in onPostExecute compares.
                tono.setResourceId(tonePath);
                return tono;
            }

            @Override
            protected void onPostExecute(Tono tono) {
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return;

                // A tone picked later owns the panel, so an earlier download that ends last is
                // dropped.
                if (tono != null && tono != mCurrentTone)
                    return;

                pbReproductor.setVisibility(View.GONE);
                ivPlay.setVisibility(View.VISIBLE);
                // After a failed download, or once the page was left and its player released, the
                // play button loads the tone again.
                if (tono == null || !isResumed() || !getUserVisibleHint()) {
                    ivPlay.setImageResource(R.drawable.ic_play);
                    return;
                }
                ivPlay.setImageResource(R.drawable.ic_pause);
                // play receives a local file path, which it turns into a URI.
                play(tono.getResourceId());
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * Builds a new player for the given path and prepares it asynchronously; playback starts in
     * onPrepared. mPlaying is set true before preparing, and the adapter is told to redraw its
     * rows.
     */
    public void play(String tonetoplay) {
        mPlaying = true;
        adapter.notifyDataSetChanged();
        try {
            // Releases any player left over, so only one player is kept at a time.
            stopMediaPlayer();

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(getActivity(), Uri.parse(tonetoplay));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Nothing plays: no player is kept, so the play button loads the tone again.
            stopMediaPlayer();
            mPlaying = false;
            ivPlay.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Sets the seek bar maximum to the duration, starts playback and begins the progress loop 100
     * ms later. The completion listener resets the play button, fills the bar and clears mPlaying,
     * which ends the loop.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        duration = mediaPlayer.getDuration();
        seekBar.setMax(duration);
        seekBar.postDelayed(updateProgress, 100);
        mediaPlayer.start();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                ivPlay.setImageResource(R.drawable.ic_play);
                seekBar.setProgress(duration);
                mPlaying = false;
            }
        });

        //llamo interscticial cuenando se puede reproducir un sonido.
        displayInterstitial();
        Log.e("intersticial", "interticial play");
    }

    /**
     * Reposts itself every 100 ms. It only runs while mPlaying is true and a player exists, and it
     * reposts only while the player reports playing.
     */
    private Runnable updateProgress = new Runnable() {

        public void run() {

            // have we stopped playing music since the next callback?
            if (!mPlaying || mMediaPlayer == null) {
                return;
            }

            // update the progress
            try {
                if (seekBar != null) {
                    // Position and maximum are both in milliseconds, so the bar maps one to one
                    // onto the track.
                    seekBar.setProgress(mMediaPlayer.getCurrentPosition());
                }

                // keep updating every 100 ms while playing
                if (mMediaPlayer.isPlaying()) {
                    seekBar.postDelayed(updateProgress, 100);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Toggles a favorite: the tone is looked up by id and name, inserted when absent and deleted
     * by id when present, and the list is redrawn so the row shows its new state.
     */
    private final TonosAdapter.Listener mAdapterListener = new TonosAdapter.Listener() {

        @Override
        public void onLikeClick(TonosAdapter adapter, View v, int rowPosition, int dataPosition) {
            Tono tone = adapter.getItem(rowPosition);

            FavoritosDao dao = FavoritosDao.getInstance(getActivity());
            Tono toneToDel = dao.get(tone.getId(), tone.getNombre());

            if (toneToDel == null)
                dao.insert(tone);
            else
                dao.del(tone.getId());

            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        onPauseFragment();
    }

    /**
     * Clears mPlaying so updateProgress stops, resets the play icon and releases the player;
     * ivPlay is null-checked because this can run before onCreateView. A later play tap downloads
     * the tone again since no player remains.
     */
    @Override
    public void onPauseFragment() {
        mPlaying = false;
        if (ivPlay != null)
            ivPlay.setImageResource(R.drawable.ic_play);

        stopMediaPlayer();
    }

    /**
     * Rebuilds the adapter from the local database on every resume. The early return covers calls
     * made before onCreateView, when listTonos is still null.
     */
    @Override
    public void onResumeFragment() {
        if (getView() == null)
            return;

        // The selected data position is carried into the new adapter, so the highlighted row
        // survives a pause and resume.
        TonosDao dao = TonosDao.getInstance(getActivity());
        ArrayList<Tono> tonos = dao.getNews();

        adapter = new TonosAdapter(getActivity(), mAdapterListener, tonos);
        adapter.setDataSelection(mCurrentPosition);
        listTonos.setAdapter(adapter);
    }
}
