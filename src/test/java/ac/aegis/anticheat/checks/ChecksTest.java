package ac.aegis.anticheat.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.prediction.PredictionFrame;
import ac.aegis.anticheat.version.ClientVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ChecksTest {
    private final List<String> flags = new ArrayList<>();
    private final ViolationSink sink = (check, severity, details) -> flags.add(check + " " + severity);

    /** A frame whose predicted state stands at the origin, still, shaped by the given states. */
    private static PredictionFrame frame(long tick, Vec3d actual, double distanceError, Consumer<PlayerSimState> states) {
        PlayerSimState predicted = new PlayerSimState(Vec3d.ZERO, ClientVersion.V1_20_PLUS);
        states.accept(predicted);
        return new PredictionFrame(tick, predicted, predicted, actual, Vec3d.ZERO, false, distanceError);
    }

    /** The frame on which the check first flags, 0 if none of twenty does. */
    private int framesToFlag(Check check, PredictionFrame frame) {
        flags.clear();
        for (int i = 1; i <= 20; i++) {
            check.handle(frame, sink);
            if (!flags.isEmpty()) {
                return i;
            }
        }
        return 0;
    }

    @Test
    void flyBuffersTheVerticalErrorOverItsToleranceInAirAndLiquid() {
        Consumer<PlayerSimState> air = s -> { };
        assertEquals(6, framesToFlag(new FlyCheck(), frame(1, new Vec3d(0, 0.62, 0), 0, air)));
        assertEquals(List.of("Fly " + (0.62 - 0.12) * 10.0), flags);
        assertEquals(0, framesToFlag(new FlyCheck(), frame(1, new Vec3d(0, 0.12, 0), 0, air)));
        assertEquals(0, framesToFlag(new FlyCheck(), frame(1, new Vec3d(0, 0.3, 0), 0, s -> s.waterDepthFactor = 0.5)));
        assertEquals(6, framesToFlag(new FlyCheck(), frame(1, new Vec3d(0, 0.85, 0), 0, s -> s.waterDepthFactor = 0.5)));

        for (Consumer<PlayerSimState> exempt : List.<Consumer<PlayerSimState>>of(s -> s.onGround = true, s -> s.inWater = true,
                s -> s.onLadder = true, s -> s.liquidTransitionTicks = 1)) {
            assertEquals(0, framesToFlag(new FlyCheck(), frame(1, new Vec3d(0, 5, 0), 0, exempt)));
        }

        FlyCheck decaying = new FlyCheck();
        PredictionFrame bad = frame(1, new Vec3d(0, 0.62, 0), 0, air);
        for (int i = 0; i < 5; i++) {
            decaying.handle(bad, sink);
        }
        decaying.handle(frame(1, Vec3d.ZERO, 0, s -> s.onGround = true), sink);
        decaying.handle(bad, sink);
        assertTrue(flags.isEmpty());
        decaying.handle(bad, sink);
        assertEquals(1, flags.size());
    }

    @Test
    void speedBuffersTheHorizontalErrorWithTolerancesForAirLiquidAndTransition() {
        assertEquals(8, framesToFlag(new SpeedCheck(), frame(1, new Vec3d(0.615, 9, 0), 0, s -> { })));
        assertEquals(List.of("Speed " + (0.615 - 0.065) * 20.0), flags);
        assertEquals(0, framesToFlag(new SpeedCheck(), frame(1, new Vec3d(0, 0, 0.065), 0, s -> { })));
        assertEquals(0, framesToFlag(new SpeedCheck(), frame(1, new Vec3d(0.2, 0, 0), 0, s -> s.inLava = true)));
        assertEquals(8, framesToFlag(new SpeedCheck(), frame(1, new Vec3d(0.45, 0, 0.6), 0, s -> s.swimming = true)));
        assertEquals(0, framesToFlag(new SpeedCheck(), frame(1, new Vec3d(0.3, 0, 0), 0, s -> s.liquidTransitionTicks = 2)));
        assertEquals(9, framesToFlag(new SpeedCheck(), frame(1, new Vec3d(0.75, 0, 0), 0, s -> {
            s.inWater = true;
            s.liquidTransitionTicks = 2;
        })));
    }

    @Test
    void timerFlagsAGapOfThreeTicksOrMore() {
        TimerCheck timer = new TimerCheck();
        for (long tick : new long[] {40, 41, 43}) {
            timer.handle(frame(tick, Vec3d.ZERO, 0, s -> { }), sink);
        }
        assertTrue(flags.isEmpty());
        timer.handle(frame(46, Vec3d.ZERO, 0, s -> { }), sink);
        assertEquals(List.of("Timer 0.5"), flags);
    }

    @Test
    void phaseComparesTheSquaredErrorsRootWithItsThreshold() {
        assertEquals(0, framesToFlag(new PhaseCheck(), frame(1, Vec3d.ZERO, 0.55 * 0.55, s -> { })));
        assertEquals(1, framesToFlag(new PhaseCheck(), frame(1, Vec3d.ZERO, 0.75 * 0.75, s -> { })));
        assertEquals(1.6, Double.parseDouble(flags.get(0).split(" ")[1]), 1e-9);
        assertEquals(0, framesToFlag(new PhaseCheck(), frame(1, Vec3d.ZERO, 0.81, s -> s.liquidTransitionTicks = 3)));
        assertEquals(1, framesToFlag(new PhaseCheck(), frame(1, Vec3d.ZERO, 1.21, s -> s.inWater = true)));
        assertEquals(0, framesToFlag(new PhaseCheck(), frame(1, Vec3d.ZERO, 100, s -> s.riding = true)));
    }
}
