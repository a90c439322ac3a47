/*
 * Runs the app's alarm and countdown-timer alerts as one shared instance, holding the settings,
 * timer and alarm records that LitePal loads or creates. After init, a daemon Timer posts a
 * message every second to a main-thread Handler whose runner finds alarms due within 30 seconds
 * and schedules each one. When an alert fires, triggerActionAlert shows a dialog, sends a
 * vibration command through rootActivity, plays a looping sound and may blink the camera torch.
 * Dismiss, Snooze or a timeout stops these outputs and updates the record. activeActivity must be
 * set before any alert, because the dialogs and the broadcast use it.
 */
package com.oblato.silentcallclock;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.oblato.database.AlarmModel;
import com.oblato.database.SettingModel;
import com.oblato.database.TimerModel;
import com.oblato.utils.Constant;
import com.oblato.utils.CustomDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

public class LogicCenter {
    private static final int INTERVAL = 24 * 60 * 60 * 1000; //24h
    /**
     * Kept in ascending trigger-time order by initDatas and addAlarm; runner and findAlarm read
     * this same list.
     */
    private List<AlarmModel> alarms = null;
    /**
     * Only read and written through setAlarmModel and getAlarmModel.
     */
    private AlarmModel alarmModel = null;
    private TimerModel timerModel = null;
    private SettingModel settings = null;
    private SQLiteDatabase db = null;
    private AlarmManager alarmManager = null;
    /**
     * A daemon timer, so it does not keep the process alive by itself.
     */
    private Timer timer = new Timer(true);
    private SOS sos;
    /**
     * Live players keyed by alarm or timer uniqueId; stopMusic releases an entry and removes it.
     */
    private HashMap<Long, MediaPlayer> soundPoolMap = new HashMap<Long, MediaPlayer>();
    private Context context;
    private Context activeActivity;
    private static LogicCenter instance;
    public static ConnectActivity connectActivity = null;
    public static RootActivity rootActivity = null;
    /**
     * Fade-in step and current level, shared by all players.
     */
    private float increase = 0.0f;
    private float curVolume = 0.0f;
    /**
     * Lazily creates the single instance on its first call.
     */
    public static LogicCenter getInstance() {
        if(instance == null) {
            instance = new LogicCenter();
        }
        return instance;
    }

    /**
     * Must run before anything else, because alarms, settings and timerModel stay null until
     * initDatas fills them.
     */
    public void init(Context context, AlarmManager alarmManager) {
        this.context = context;
        this.alarmManager = alarmManager;
        initDatas();
        setupRunnerTimer();
    }

    /**
     * Reads the first settings and timer rows eagerly and saves defaults when a table is empty, so
     * both fields are never null afterwards.
     */
    private void initDatas() {
        db = Connector.getDatabase();
        settings = DataSupport.findFirst(SettingModel.class, true);
        if (settings == null) {
            settings = new SettingModel();
            settings.save();
        }
        timerModel = DataSupport.findFirst(TimerModel.class, true);
        if (timerModel == null) {
            timerModel = new TimerModel();
            timerModel.save();
        }
        alarms = DataSupport.order("triggerTime asc").find(AlarmModel.class);
    }
    /**
     * Any sound value other than the four MUSIC constants plays sound0. A fade of 0 starts at full
     * volume; otherwise the volume starts at zero and rises in 500 ms steps.
     */
    public void playMusic(int sound, long uniqueId, int fade) {
        int resid = R.raw.sound0;
        if (sound == Constant.MUSIC_1) {
            resid = R.raw.sound1;
        } else if (sound == Constant.MUSIC_2) {
            resid = R.raw.sound2;
        } else if (sound == Constant.MUSIC_3) {
            resid = R.raw.sound3;
        } else if (sound == Constant.MUSIC_4) {
            resid = R.raw.sound4;
        }
        final Long key = uniqueId;
        MediaPlayer mediaPlayer = MediaPlayer.create(context, resid);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        if (fade == 0) {
            mediaPlayer.setVolume(1, 1);
        } else {
            mediaPlayer.setVolume(0, 0);
            int times = 0;
            if (fade < 4) {
                times = fade * 10;
            } else if(fade == 4){
                times = 60;
            } else {
                times = 300;
            }
            // Gives times*2 steps of 500 ms, so the ramp lasts times seconds. For example, fade 2
            // gives times 20, increase 1/40 = 0.025 and 40 steps, which is 20 s; fade 4 takes 60 s
            // and anything above 4 takes 300 s.
            increase = (float)1 / (times * 2);
            curVolume = 0;
            // The first step runs 500 ms later on this thread's looper, after the put below has
            // stored the player.
            volumeTimer(key);
        }

        soundPoolMap.put(key, mediaPlayer);
    }

    /**
     * Each step looks the player up by key. The chain ends once stopMusic has removed the player
     * or the volume reaches 1, and the last step is clamped to exactly 1.
     */
    private void volumeTimer(final Long key) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                MediaPlayer mediaPlayer = soundPoolMap.get(key);
                if (mediaPlayer != null && curVolume < 1) {
                    curVolume += increase;
                    if(curVolume >= 1) {
                        curVolume = 1;
                        mediaPlayer.setVolume(curVolume, curVolume);
                    } else {
                        mediaPlayer.setVolume(curVolume, curVolume);
                        volumeTimer(key);
                    }
                }
            }
        }, 500);
    }

    /**
     * Boxes the id so the map lookup uses a Long key.
     */
    private void stopMusic(long uniqueId) {
        stopMusic(Long.valueOf(uniqueId));
    }

    /**
     * Does nothing when no player is stored for the key, so repeated stop calls are harmless.
     */
    private void stopMusic(Long key) {
        MediaPlayer mediaPlayer = soundPoolMap.get(key);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            soundPoolMap.remove(key);
        }
    }

    /**
     * Linear scan; returns the first alarm with a matching id, or null.
     */
    public AlarmModel findAlarm(long uniqueId) {
        AlarmModel alarmModel = null;

        for (int i = 0; i < alarms.size(); i++) {
            alarmModel = alarms.get(i);
            if (alarmModel.getUniqueId() == uniqueId) {
                return alarmModel;
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, so callers' changes are seen by runner.
     */
    public List<AlarmModel> getAlarms() {
        return alarms;
    }

    public TimerModel getTimer() {
        return timerModel;
    }

    public SettingModel getSettings() {
        return settings;
    }

    /**
     * An invalid index throws from get before any row is deleted. Rows are matched by uniqueId,
     * not by position.
     */
    public void removeAlarmModel(int index) {
        AlarmModel alarmModel = alarms.get(index);
        DataSupport.deleteAll(AlarmModel.class, "uniqueId=?", String.valueOf(alarmModel.getUniqueId()));
        alarms.remove(index);
    }

    public AlarmModel getAlarmModel(int index) {
        return alarms.get(index);
    }

    /**
     * Replaces the first entry with the same uniqueId, then re-sorts. Only the in-memory list
     * changes here.
     */
    public void addAlarm(AlarmModel newAlarm) {
        for(int i = 0; i < alarms.size(); i++) {
            AlarmModel alarm = alarms.get(i);
            if (alarm.getUniqueId() == newAlarm.getUniqueId()) {
                alarms.remove(alarm);
                break;
            }
        }
        alarms.add(newAlarm);
        Collections.sort(alarms, new AlarmComparator());
    }

    public void setAlarmModel(AlarmModel alarmModel) {
        this.alarmModel = alarmModel;
    }

    public AlarmModel getAlarmModel() {
        return alarmModel;
    }

    /**
     * Broadcast with no required permission, sent through activeActivity.
     */
    private void sendMsg(){
        Intent in = new Intent("oblato.action.alarm");
        activeActivity.sendBroadcast(in, null);
    }

    /**
     * A nextTriggerTime of -1 clears any pending snooze time. One-shot alarms are closed;
     * repeating ones go back to Open so runner can schedule them again.
     */
    public void  handleDoneAlarm(AlarmModel alarm) {
        alarm.setNextTriggerTime(-1);
        if (alarm.getRepeat() == Constant.RepeatNever) {
            alarm.setState(Constant.AlarmStateClose);
            // Switches off every one-shot alarm with this trigger time, then reloads the list so
            // in-memory objects match the database. Only the state is written: a new model differs
            // from the defaults in nothing else.
            AlarmModel off = new AlarmModel();
            off.setState(Constant.AlarmStateClose);
            off.updateAll("repeat=0 and triggerTime=?", String.format("%d", alarm.getTriggerTime()));
            alarms.clear();
            alarms.addAll(DataSupport.order("triggerTime asc").find(AlarmModel.class));
        } else {
            alarm.setState(Constant.AlarmStateOpen);
            alarm.save();
        }
        // Ends vibration, then stops the sound and torch, then tells listeners through the
        // broadcast.
        rootActivity.writeCmdEnd(0, 0);
        stopMusic(alarm.getUniqueId());
        stopSOS();
        sendMsg();
    }

    /**
     * Times are minutes of the day. With snooze setting 1 the delay is (1+1)*5 = 10 minutes, so at
     * 23:55 it gives 1435+10 = 1445, which wraps to 5 (00:05).
     */
    public void handleSnoozeAlarm(AlarmModel alarm) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int nextTime = hour * 60 + minute;
        nextTime += (settings.getSnooze() + 1) * 5;
        if (nextTime >= 1440) {
            nextTime -= 1440;
        }
        alarm.setNextTriggerTime(nextTime);
        // The alert is fired again by processSnoozeDelay after the same delay, not by runner.
        alarm.setState(Constant.AlarmStateWaiting);
        alarm.save();
        rootActivity.writeCmdEnd(0, 0);
        stopMusic(alarm.getUniqueId());
        stopSOS();
        processSnoozeDelay(alarm);
        sendMsg();
    }

    /**
     * Resets and saves the timer record first, then stops vibration, sound and torch; no broadcast
     * is sent.
     */
    public void handleDoneTimer() {
        resetTimer();
        rootActivity.writeCmdEnd(0, 0);
        stopMusic(timerModel.getUniqueId());
        stopSOS();
    }

    /**
     * Each call builds a new blinker; stopSOS closes it and drops the reference.
     */
    private void startSOS() {
        sos = new SOS();
        sos.start();
    }

    private void stopSOS() {
        if (sos != null) {
            sos.close();
            sos = null;
        }
    }

    private void resetTimer() {
        timerModel.setTriggerTime(0);
        timerModel.setClosed(true);
        timerModel.save();
    }

    public void setActiveActivity(Context context) {
        this.activeActivity = context;
    }

    public void triggerTimerAlert() {
        triggerActionAlert(null, 0);
    }

    /**
     * Returns early when rootActivity is set but its device is not connected. A null alarmModel
     * means the timer. The alarm is looked up again by uniqueId, so state changes hit the object
     * in the shared list and a deleted alarm never fires.
     */
    public void triggerActionAlert(AlarmModel alarmModel, int delay) {
        if (rootActivity != null && !rootActivity.isDeviceConn()) {
            return;
        }
        final boolean isAlarm = (alarmModel != null);
        final long uniqueId = (isAlarm) ? alarmModel.getUniqueId() : timerModel.getUniqueId();
        final AlarmModel alarm = (isAlarm) ? findAlarm(alarmModel.getUniqueId()) : null;
        CustomDialog dialog = null;
        if (isAlarm) {
            // Skips alarms that are already Open or below.
            if (alarm == null || alarm.getState() <= Constant.AlarmStateOpen) {
                return;
            }
            // Running makes runner skip this alarm until it is handled.
            alarm.setState(Constant.AlarmStateRunning);
            final AlarmModel model = alarm;
            if (alarm.isSnooze()) {
                dialog = new CustomDialog.Builder(activeActivity).setTitle(alarm.getName())
                        .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handleDoneAlarm(model);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("Snooze", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handleSnoozeAlarm(model);
                                dialog.dismiss();

                            }
                        }).create();
            } else {
                dialog = new CustomDialog.Builder(activeActivity).setTitle(alarm.getName())
                        .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handleDoneAlarm(model);
                                dialog.dismiss();
                            }
                        }).create();
            }
        } else {
            dialog = new CustomDialog.Builder(activeActivity).setTitle("Timer")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handleDoneTimer();
                            dialog.dismiss();
                        }
                    }).create();
        }
        // Outside taps cannot close it, so the buttons or the timeout always run a handler.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
         // Maps the vibration setting to a strength of 1 to 9 for non-negative values: 0 gives 1,
         // 50 gives 50/11+1 = 5, 98 gives 9, and 99 or more gives 9.
         if(settings.isVibratorEnabled() && rootActivity.getVibratorConn() == RootActivity.CONNECT_STATE_CONNECTED) {
            int strength = settings.getVibration();
            if(strength<99) {
                strength = strength / 11 + 1;
            }else {
                strength = 9;
            }
            rootActivity.writeCmdBegin(strength, 0);
        }
        if (settings.isSoundEnabled()) {
            int sound = 0;
            int fade = 0;
            if (isAlarm) {
                sound = alarm.getSound();
                fade = alarm.getFade();
            } else {
                // Timer alerts always play without fade.
                sound = timerModel.getSound();
                fade = 0;
            }
            playMusic(sound, uniqueId, fade);
        }
        if (settings.isLedFlashAlerts()) {
            startSOS();
        }
        processActionAlertDelay(alarm, dialog);
    }

    /**
     * After (snooze+1)*5 minutes, for example 300000 ms for setting 0, an unanswered alert closes
     * itself. Snooze alarms are fired again after another delay, others are marked done, and the
     * timer's sound and torch stop without resetting its record.
     */
    private void processActionAlertDelay(final AlarmModel alarm, final CustomDialog dialog) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Answered already: Dismiss or Snooze has done the rest.
                if (!dialog.isShowing()) {
                    return;
                }
                dialog.dismiss();
                if (settings.isVibratorEnabled() && rootActivity.getVibratorConn() == RootActivity.CONNECT_STATE_CONNECTED) {
                    rootActivity.writeCmdEnd(0, 0);
                }
                if (alarm != null) {
                    if (alarm.isSnooze()) {
                        processSnoozeDelay(alarm);
                    } else {
                        handleDoneAlarm(alarm);
                    }
                    stopMusic(alarm.getUniqueId());
                } else {
                    stopMusic(timerModel.getUniqueId());
                }
                stopSOS();
            }
        }, (settings.getSnooze() + 1) * 5 * 60 * 1000);
    }

    /**
     * Passes the same object back; triggerActionAlert rechecks it by uniqueId and state.
     */
    private void processSnoozeDelay(final AlarmModel alarm) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                triggerActionAlert(alarm, 0);
            }
        }, (settings.getSnooze() + 1) * 5 * 1000 * 60);
    }

    /**
     * Ticks every 1000 ms on the Timer's thread and hands each tick to handler, so runner runs on
     * the looper where this instance was built.
     */
    private void setupRunnerTimer() {
        timer.schedule(new TimerTask() {
                           public void run() {
                               Message message = new Message();
                               message.what = 1;
                               handler.sendMessage(message);
                           }
                       }, 0, 1000
        );
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                runner();
            }
        }
    };

    /**
     * curTime is seconds since midnight and triggerTime is minutes of the day, so iv is the number
     * of seconds until the alarm. A trigger time of 07:30 is 450 minutes, or 27000 s; at 07:29:45
     * curTime is 26985, iv is 15 and the alarm is due.
     */
    private void runner() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // 0 is Sunday through 6 for Saturday, since Calendar.SUNDAY is 1.
        int curDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int curTime = (hour * 60 + minute) * 60 + second;
        AlarmModel model = null;
        for (int i = 0; i < alarms.size(); i++) {
            AlarmModel alarm = alarms.get(i);
            if (alarm.getState() == Constant.AlarmStateRunning) {
                continue;
            }
            int iv = 0;
            boolean isTrigger = false;
            if (alarm.getRepeat() == Constant.RepeatNever || alarm.getRepeat() == Constant.RepeatEveryDay) {
                iv = alarm.getTriggerTime() * 60 - curTime;
                if (iv >= 0 && iv <= 30) {
                    isTrigger = true;
                }
            } else {
                // Today's bit in the weekly repeat mask: Tuesday (2) gives 4.
                int openDay = (int) Math.pow(2, curDay);
                Log.e("SingKo", "repeat=" + openDay + " alarm repeat=" + alarm.getRepeat());
                if ((alarm.getRepeat() & openDay) != 0) {
                    iv = alarm.getTriggerTime() * 60 - curTime;
                    if(iv >= 0 && iv <= 30) {
                        isTrigger = true;
                    }
                }
            }
            // model is the last due alarm in this pass. A due alarm with the same trigger time is
            // not scheduled, so one alert covers a same-minute group, which the sorted list keeps
            // together.
            if(isTrigger && ( model == null || model.getTriggerTime() != alarm.getTriggerTime())) {
                // Only Open alarms are scheduled; the Waiting state set next stops the later ticks
                // in the same 30-second window from scheduling them again.
                if(alarm.getState() == Constant.AlarmStateOpen) {
                    prepareProcessAlarm(alarm, iv);
                }
                model = alarm;
            }
        }
    }

    /**
     * Persists Waiting, then fires the alert iv seconds later (0 to 30000 ms).
     */
    private void prepareProcessAlarm(final AlarmModel alarm, final int iv) {
        Log.e("SingKo", "trigger alarm! iv="+iv);
        alarm.setState(Constant.AlarmStateWaiting);
        alarm.save();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                triggerActionAlert(alarm, 0);
            }
        }, iv*1000);
    }

    /**
     * Returns only the sign of the difference, giving ascending trigger-time order.
     */
    private class AlarmComparator implements Comparator<AlarmModel> {
        @Override
        public int compare(AlarmModel lhs, AlarmModel rhs) {
            try {
                long diff = lhs.getTriggerTime() - rhs.getTriggerTime();
                if(diff > 0) {
                    return 1;
                } else if(diff < 0) {
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }


    /**
     * Blinks the camera torch by reposting two runnables on one handler. startThread turns the
     * torch on for 100 ms and then off; closeThread keeps it off for another 100 ms. Each reposts
     * itself, so the two alternate.
     */
    private class SOS  {

        Runnable startThread = new Runnable() {

            @Override
            public void run() {
                System.out.println("updateThread");
                flashOpen();
                try {
                    Thread.sleep(100);
                    flashClose();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(startThread);
            }
        };

        Runnable closeThread = new Runnable() {

            @Override
            public void run() {
                System.out.println("updateThread");
                flashClose();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(closeThread);
            }
        };

        private Camera camera = null;
        private Camera.Parameters parameters = null;
        /**
         * Bound to the looper of the thread that builds the SOS.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
            }
        };

        /**
         * Has a return type, so Java treats it as an ordinary method and the class uses its
         * default constructor.
         */
        public void SOS(){
        }

        /**
         * Queues both runnables in order, so the on-phase runs first.
         */
        public void start() {
            handler.post(startThread);
            handler.post(closeThread);
        }

        /**
         * Removes pending posts, turns the torch off, then stops the preview and releases the
         * camera.
         */
        public void close() {
            handler.removeCallbacks(startThread);
            handler.removeCallbacks(closeThread);
            flashClose();
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }

        /**
         * Opens the camera on first use and switches on torch mode with a preview. Any failure,
         * such as a denied camera permission, shows a centred toast instead.
         */
        private void flashOpen() {
            try {
                if (camera == null)
                    camera = Camera.open();
                Log.i("chekcs", "" + camera);
                parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } catch (Exception e) {
                Log.i("chekcs", "--" + e.toString());
                Toast toast = Toast.makeText(rootActivity, "need permission of camera", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        /**
         * Opens the camera if needed and switches the flash off; errors are ignored.
         */
        private void flashClose() {

            try {
                if (camera == null) {
                    camera = Camera.open();
                }
                parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            } catch (Exception e) {
            }
        }

    }

}
