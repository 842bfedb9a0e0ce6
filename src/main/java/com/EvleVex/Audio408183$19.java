package com.EvleVex;

import android.widget.Toast;

final class Audio408183$19 implements Runnable {
  final Audio408183 owner;

  Audio408183$19(Audio408183 paramAudio408183) {
    owner = paramAudio408183;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG. The toast takes the place of the dialog removed above.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
