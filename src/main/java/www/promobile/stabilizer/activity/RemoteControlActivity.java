/*
 * Sends joystick moves to a device from a background thread. ViewJoystick reports moves to
 * JoystickSender, which stores x, y and a pending flag in volatile fields. A CommandThread checks
 * these every 100 ms and, while Wi-Fi is reported connected, encodes a packet and sends it through
 * BluetoothConnectionManager. The running flag links the activity and the thread: onPause clears
 * it so the loop ends, and onResume sets it again and starts a new thread if the old one has died.
 */
package www.promobile.stabilizer.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import utils.network.NetWorkUtil;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.control.BluetoothConnectionManager;
import www.promobile.stabilizer.g.ByteCodec;
import www.promobile.stabilizer.g.PacketCodec;
import www.promobile.stabilizer.view.ViewJoystick;

public class RemoteControlActivity extends AppCompatActivity {
  private String tag = RemoteControlActivity.class.getSimpleName();
  private TextView statusText;
  private ViewJoystick joystick;
  private ImageView remoteImage;
  /**
   * volatile so the sender thread sees the value written by onPause and onResume on the main
   * thread.
   */
  private volatile boolean running;
  private JoystickSender joystickSender;

  private void initViews() {
    statusText = (TextView) findViewById(R.id.tv_socket);
    joystick = (ViewJoystick) findViewById(R.id.view_joystick);
    // Building the sender already starts its thread, so the first onResume finds it alive and
    // starts no second one.
    joystickSender = new JoystickSender();
    joystick.setJoystickEvent(joystickSender);
    remoteImage = (ImageView) findViewById(R.id.iv_remote);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_remote_control);
    initViews();

  }

  @Override
  protected void onPause() {
    super.onPause();
    running = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    joystickSender.start();
  }

  /**
   * Turns joystick moves into x/y values that CommandThread sends. Constructing it, and each
   * onResume, sets running and starts the thread unless it still runs.
   */
  class JoystickSender extends ViewJoystick.JoystickEvent {
    CommandThread sender = null;
    private volatile int motionX = 0;
    private volatile int motionY = 0;
    private volatile boolean hasPending = false;

    JoystickSender() {
      start();
    }

    void start() {
      running = true;
      // A thread still alive is kept, so only one sender loop runs at a time.
      if (sender == null || !sender.isAlive()) {
        sender = new CommandThread();
        sender.start();
      }
    }

    @Override
    public void onMove(float power, float direction) {
      // Polar to x/y with truncation toward zero. Example: power 10, direction 0 gives x 10, y 0;
      // direction π/2 gives x 0, y 10.
      motionX = (int) (power * Math.cos(direction));
      motionY = (int) (power * Math.sin(direction));
      hasPending = true;
    }

    // Sends the joystick position every 100 ms while connected over Wi-Fi.
    private class CommandThread extends Thread {
      @Override
      public void run() {
        while (running) {
          if (NetWorkUtil.isWIFI(RemoteControlActivity.this)) {
            // hasPending lets a move back to center (0, 0) be sent once; after that, nothing is
            // sent while the stick rests at center.
            if (hasPending || (motionY != 0) || (motionX != 0)) {
              hasPending = false;
              // y is negated before packing, and x is passed after it.
              ByteCodec.ConfigPacket configPacket = new ByteCodec.ConfigPacket(0, -motionY,
                  motionX, 1);
              PacketCodec.Packet packet = new PacketCodec.Packet();
              packet.payload = configPacket.toBytes();
              packet.responseFlag = 0;
              packet.cmdId = 12;
              packet.receiverId = 1;
              packet.senderId = 0;

              byte[] sendData = PacketCodec.encode(packet);
              BluetoothConnectionManager.getInstance().send(sendData);
              Log.d("Joystick_event", "x = " + motionX + "  y = " + motionY);
            }
          }
          try {
            // The 100 ms sleep happens on every pass, connected or not, which sets the send rate.
            Thread.sleep(100L);
            Log.d("Joystick_event", "sleep");
          } catch (InterruptedException e) {
            Log.d("Joystick_event", "InterruptedException");
            e.printStackTrace();
          }

        }
      }
    }

    @Override
    protected void finalize() throws Throwable {
      running = false;
      super.finalize();
    }
  }
}
