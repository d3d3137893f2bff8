package c.e.a.sync;

class LargeFieldWaitError implements f.k.b_2<Throwable> {

  final RemoteStatesTask task;

  LargeFieldWaitError(RemoteStatesTask task) {
    this.task = task;
  }

  @Override
  public void f(Throwable throwable) {
    // A failing large field fetch fails the whole state fetch.
    task.listener.emitter.b(throwable);
  }
}
