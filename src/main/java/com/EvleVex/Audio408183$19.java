package com.EvleVex;

import android.widget.Toast;

final class Audio408183$19 implements Runnable {
  final Audio408183 owner;

  Audio408183$19(Audio408183 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // The toast takes the place of the dialog removed above.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
