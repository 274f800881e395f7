/*
 * Streams MP3 bytes through a PcmStream, decodes them on a daemon thread and plays the PCM through
 * an AudioTrack, while a queue of timestamps measures how far playback lags. writeSamples appends
 * each chunk and its tick, creates the Bitstream on the first call and starts DecodeThread. The
 * thread loops on decodeFrame until it is told to stop, then releases everything and marks the
 * player finished. The track's periodic callback removes one tick per period, so the queue length
 * is the backlog, which writeSamples uses to speed playback up in steps or to drop the buffer.
 */
package app.audio.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import app.live.crypto.PermissionUtil;
import app.vod.viewer.LiveChatViewer.ViewerSoundListener;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class SoundPlayer implements PlaybackControl, PlayerOwner {

  private static final int SAMPLE_RATE = 24000;
  private static final int FLAG_FINISHED = 4444;
  private static final int FLAG_STOPPING = 8282;

  public Handler handler = null;

  public boolean stopped = false;
  public int periodCount = 0;
  public Bitstream bitstream = null;
  public DecodeThread decodeThread = null;
  public PcmStream pcmBuffer = null;
  /**
   * One entry is added per writeSamples call and one is removed per playback period;
   * PlaybackListener and writeSamples lock on the queue object itself.
   */
  public Queue<Integer> tickQueue = new LinkedList<>();

  public SpeedListener listener;

  /**
   * Set true once playback has been sped up and false when it returns to 1.0, so the return to
   * normal rate happens once per speed-up.
   */
  public boolean normalSpeed = true;
  public int speedPhase = 0;

  public long lastLogTime = 0;

  /**
   * stateFlag set to FLAG_STOPPING asks the decode thread to exit; runFlag set to FLAG_FINISHED
   * reports that it has released its resources.
   */
  public Integer stateFlag = 0;
  public Integer runFlag = 0;

    public class DecodeThread extends Thread implements Runnable {

        public final SoundPlayer soundPlayer = SoundPlayer.this;

        public Decoder decoder = null;
        public AudioTrack audioTrack = null;
        public PlayerOwner parent = null;
        public boolean paused = false;

        public DecodeThread(PlayerOwner parent){
            this.parent = parent;
            SB_DLog.secretD("SoundPlayer", "Created");
        }

        /**
         * Each call moves one frame: read its header, decode it into 16-bit samples, and end the
         * frame so the next readFrame starts at the following one. In stream mode the write waits
         * for room in the track buffer, which keeps decoding paced to playback.
         */
        public final void decodeFrame() throws BitstreamException, DecoderException {
            Header frameHeader = SoundPlayer.this.bitstream.readFrame();

            SampleBuffer output = (SampleBuffer) decoder.decodeFrame(frameHeader, SoundPlayer.this.bitstream);

            SoundPlayer.this.bitstream.closeFrame();
            final int length = output.getBufferLength();
            final short[] array = output.getBuffer();

                audioTrack.write(array, 0, length);

        }

        /**
         * Changes the playback speed by scaling the sample rate.
         * @param speedRatio
         */
        public void setPlaySpeed(float speedRatio) {
            if (audioTrack != null){
                // Speed works by scaling the sample rate, which changes pitch along with tempo;
                // for example, 1.01 gives about 24240 Hz.
                final int recommendedSpeed = (int) (SAMPLE_RATE * speedRatio);
                audioTrack.setPlaybackRate(recommendedSpeed);
                SB_DLog.debugD("SoundPlayer", "PlaySpeed Change : x"+speedRatio+" ( "+recommendedSpeed+"Hz )");
            }
        }

        @Override
        public void run() {

            decoder = new Decoder();

          // Track creation is retried with no limit, pausing 200 between attempts; i only numbers
          // the attempts in the log.
          for(int i=1; ;i++) {
            try {
              final int minBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
              audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,minBufSize,AudioTrack.MODE_STREAM);
              // 2400 frames at 24000 Hz is one periodic callback every 100 ms at normal speed, and
              // each callback consumes one queued tick.
              audioTrack.setPositionNotificationPeriod( 2400 );
              audioTrack.setPlaybackPositionUpdateListener(new PlaybackListener(this));
              audioTrack.play();
              break;
            } catch (IllegalArgumentException e) {
              e.printStackTrace();
              if (audioTrack != null) audioTrack.release();
              SB_DLog.secretE("SoundPlayer", "Try audioTrack Init : " + i);
              PermissionUtil.sleep(200);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (audioTrack != null) audioTrack.release();
                SB_DLog.secretE("SoundPlayer", "Try audioTrack Init : " + i);
                PermissionUtil.sleep(200);
            }
          }


          // Thread.interrupted() clears the interrupt flag as it checks it. The loop also ends on
          // a null parent or once setWorkerStopping has been called.
          while (!Thread.interrupted() & !stopped) {

              if (parent == null)    {
                  SB_DLog.secretD("MP3Decoder Run", "sound player while mSoundPlayerParent null");
                  break;
              }
              else if(((SoundPlayer) parent).isWorkerStopping()) {
                SB_DLog.secretD("MP3Decoder Run", "isWorkerStopping() - true");
                break;
              }

              // A bad frame is only logged; the loop carries on with the next frame.
              try {
                  decodeFrame();
              } catch (BitstreamException e) {
                  e.printStackTrace();
              } catch (DecoderException e) {
                  e.printStackTrace();
              } catch (ArrayIndexOutOfBoundsException e) {
                  e.printStackTrace();
              }

            // Block while paused.
            synchronized (parent) {
                   // While paused, the thread sleeps in one-second steps holding the parent's
                   // monitor, and it resumes only when resume() clears the flag.
                   while (paused) {
                      try {
                          sleep(1000);
                      } catch (InterruptedException e) {
                          e.printStackTrace();
                      }
                  }
            }


          }

            SB_DLog.debugD("SoundPlayer", "uninitialize().");
            // After the loop, the stream is closed and the track is flushed, stopped and released
            // before the fields are cleared. setFinished then lets isFinished report true.
            try{
                if(bitstream != null) bitstream.close();
                if(audioTrack != null) {
                    audioTrack.flush();
                    audioTrack.stop();
                    audioTrack.release();
                }
            } catch (BitstreamException e){
                SB_DLog.secretD("SoundPlayer", e.getMessage());
            } catch (Exception e){
                e.printStackTrace();
            }
            audioTrack = null;
			decoder = null;
			bitstream = null;
            ((SoundPlayer) parent).setFinished();
          SB_DLog.secretD("MP3Decoder Run", "mSoundPlayerParent.uninitializingCompleted()");
      }

    }

    public interface SpeedListener {
    }

    /**
     * The decode thread notices this after its current frame; the track itself keeps playing what
     * it already has buffered.
     */
    public void pause() {
        if(decodeThread!=null) {
            decodeThread.paused = true;
            SB_DLog.secretE("New sound player paused", "New sound player paused!!!!!");
        }
    }

    public void resume() {
        if(decodeThread!=null) {
            decodeThread.paused = false;
            SB_DLog.secretE("Resume new sound player", "Resume new sound player!!!!!");
        }
    }

    /**
     * stopped makes writeSamples ignore further input and also ends the decode loop.
     */
    public void stop() {
        SB_DLog.debugD("SoundPlayer", "Stop()");
        stopped = true;

        // With no sound written yet there is no decode thread to finish: stopped at once.
        if(decodeThread == null) { setFinished(); return; }

        // Detaching the listener first stops periodic callbacks from polling a queue that is about
        // to be discarded. A thread that has no track yet (or no longer) ends on the flags below.
        AudioTrack track = decodeThread.audioTrack;
        if (track != null) track.setPlaybackPositionUpdateListener(null);
        // Clearing paused is needed so a paused thread leaves its sleep loop and reaches its exit
        // checks.
        resume();

            // runFlag is reset here, so isFinished stays false until the thread's cleanup calls
            // setFinished.
            setWorkerStopping();
            reset();
            pcmBuffer = null;
            tickQueue = null;
            decodeThread.interrupt();
            decodeThread = null;
    }

    public boolean isFinished() {
        synchronized (runFlag) {
            if (FLAG_FINISHED == runFlag) {
                return true;
            } else {
                return false;
            }

        }

    }

    /**
     * Clears the buffered audio and the queued ticks.
     */
    public void reset() {
        if (pcmBuffer != null) pcmBuffer.clear();
        if(tickQueue!=null) synchronized (tickQueue) { tickQueue.clear(); }
        periodCount = 0;

    }

    public boolean isWorkerStopping() {
        synchronized (stateFlag) {
            if (FLAG_STOPPING == stateFlag) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns both flags to 0, the state they start in.
     */
    public void clearFlags() {
        synchronized (runFlag){
            runFlag =0;
        }
        synchronized (stateFlag){
            stateFlag =0;
        }
    }


    public void setWorkerStopping() {
        synchronized (runFlag){
            runFlag =0;
        }
        synchronized (stateFlag){
            stateFlag = FLAG_STOPPING;
        }
    }

    public void setFinished() {
        synchronized (runFlag){
            runFlag = FLAG_FINISHED;
        }
    }

    /**
     * The tick is queued before the speed check, so the queue size seen below already counts this
     * chunk. The timestamp cast keeps only its low 32 bits.
     */
    public void writeSamples(
        final byte[] voiceData,
        final long timestamp,
        boolean isSyncPeriod) {
        if (stopped) return;

        synchronized (tickQueue) {
            tickQueue.add((int) timestamp);
        }
        // Speed control runs only with a listener and a running decode thread, so it is skipped on
        // the very first call.
        if (listener != null) {
            int tickSize = tickQueue.size();
            if (decodeThread !=null) {
                //디버깅용
                if ((System.nanoTime() - lastLogTime > 1000000000)) {
                    if(isSyncPeriod) SB_DLog.secretD("SoundPlayer", "sound tick size : " + tickSize);
                    lastLogTime = System.nanoTime();
                }

                // Queue sizes from 14 to 19 change nothing, which gives a gap between the
                // slow-down and speed-up thresholds.
                if (tickSize <= 13 && normalSpeed) {
                    if(isSyncPeriod) SB_DLog.secretD("SoundPlayer", "sound tick size : " + tickSize);
                    normalSpeed = false;
                    // speedPhase returns to 0 so the next speed-up starts again at phase 1.
                    speedPhase = 0;
                    decodeThread.setPlaySpeed(1.0f);

                    ((ViewerSoundListener) listener).onCurrentSpeedListener(1.0f, 0);
                }
                else if (tickSize >= 20) {


                    // For example, 20 ticks gives (0/10)+1 = 1, 35 gives 2, and 40 gives 3; speed
                    // only increases when the phase rises.
                    int slowValue = (tickSize - 20 )/10 + 1;
                    if(slowValue > speedPhase) {
                        if(isSyncPeriod) SB_DLog.secretD("SoundPlayer", "sound tick size : " + tickSize);
                        if(isSyncPeriod)  SB_DLog.secretD("SoundPlayer", "sound Speed Phase : " + slowValue);
                        normalSpeed = true;
                        speedPhase = slowValue;

                        // Phase 1 plays at 1.01, phase 2 at 1.03, phase 3 at 1.05.
                        float playSpeed = 0.02f*(slowValue - 1) + 1.01f;
                        decodeThread.setPlaySpeed(playSpeed);

                        // From phase 3 on, the buffered audio and ticks are dropped along with the
                        // speed-up.
                        if(speedPhase>=3) {
                            //sync 를 맞추기 위한 작업... 너무 느려서 재생을 하는 것이 의미가 없을 경우 buffer를 초기화 한다.
                            pcmBuffer.clear();
                            synchronized (tickQueue) { tickQueue.clear(); }
                        }

                        ((ViewerSoundListener) listener).onCurrentSpeedListener(playSpeed, slowValue);
                    }
                }
            }
        }

        // The buffer is created on the first call and again after stop has set it to null.
        if(pcmBuffer == null) {
            pcmBuffer = new PcmStream(-1, false);
        }
        try {
            pcmBuffer.outputStream.write(voiceData);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // The Bitstream reads from the same PcmStream that the writes go into, and it is created
        // once per player lifetime until the decode thread's cleanup clears it.
        if (bitstream == null) {
            if(pcmBuffer == null) {
                pcmBuffer = new PcmStream(-1, false);
            }
            bitstream = new Bitstream(pcmBuffer.inputStream);
        }

        // A daemon thread does not keep the process alive; it is started only after the first data
        // and the Bitstream exist.
        if (decodeThread == null) {
            decodeThread =  new DecodeThread(this);
            decodeThread.setDaemon(true);
            decodeThread.start();
        }
    }

}
