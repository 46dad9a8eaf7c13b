package executor;

import java.util.concurrent.Executor;

/**
 * Executes work items synchronously on the calling thread.
 *
 */
final class DirectExecutor implements Executor {

  public static final DirectExecutor INSTANCE = new DirectExecutor();

  private DirectExecutor() {
  }

  @Override
  public void execute(Runnable command) {
    // Runs inline, so the command's exceptions reach the caller of execute.
    command.run();
  }
}
