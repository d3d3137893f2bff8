/*
 * Completes the delete's emitter from an AsyncTask background thread; the delete stream carries no
 * items, only completion or an error.
 */
package c.e.a.sync;

import android.os.AsyncTask;

class DeleteSuccessTask extends AsyncTask<Void, Void, Void> {
  final DeleteSuccessListener listener;

  DeleteSuccessTask(DeleteSuccessListener listener) {
    this.listener = listener;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    listener.emitter.onCompleted();
    return null;
  }
}
