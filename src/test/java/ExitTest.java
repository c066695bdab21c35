import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/**
 * Starts the program as a user does, in a process of its own, and ends it with Exit from the
 * right-click menu.
 */
class ExitTest {

  @Test
  void exitEndsTheProgram() throws Exception {
    // The class folder or jar that holds Andras serves as the child's class path.
    String classes = new File(Andras.class.getProtectionDomain().getCodeSource().getLocation()
                              .toURI()).getPath();
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    // inheritIO shows the child's output in the test's log.
    Process program = new ProcessBuilder(java, "-cp", classes, "Andras").inheritIO().start();
    try {
      Robot robot = new Robot();
      robot.setAutoDelay(20);
      // Exit is the third item of the menu that opens at the right-click.
      int exitY = 300 + new JMenuItem("Exit").getPreferredSize().height * 5 / 2;
      // Retries while the window may not yet be showing; stops once the process has ended.
      for (int i = 0; i < 30 && program.isAlive(); i++) {
        robot.mouseMove(400, 300);
        robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
        robot.delay(300);
        robot.mouseMove(420, exitY);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        program.waitFor(500, TimeUnit.MILLISECONDS);
      }
      assertTrue(program.waitFor(5, TimeUnit.SECONDS));
      assertEquals(0, program.exitValue());
    }
    finally {
      // Kills the process if it is still running, so a failure leaves no program open.
      program.destroyForcibly();
    }
  }
}
