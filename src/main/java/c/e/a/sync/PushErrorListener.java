package c.e.a.sync;

class PushErrorListener implements f.k.b_2<Throwable> {
  final PushResponseTask task;

  PushErrorListener(PushResponseTask task) {
    this.task = task;
  }

  @Override
  public void f(Throwable throwable) {
    // A failed large field push goes straight to the outer emitter.
    task.listener.emitter.b(throwable);
  }
}
