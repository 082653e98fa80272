/*
 * Runs a scripted client against the agent: it looks up the backend by reflection, prints its
 * feature flags, and registers a message and an FPS plot. It then records five frames into
 * trace.txt, each with a named zone, zone text, a plot value and a frame mark, and ends the
 * recording with one frame image. Last, it memory-profiles five frames of retained allocations
 * into memory.txt and prints the sample count, byte total and output path.
 */
package gg.telvavio.feather.example;

import gg.telvavio.profiling.agent.api.AgentBridgeContract;
import gg.telvavio.profiling.agent.api.IAgentBackend;
import gg.telvavio.profiling.agent.api.profiling.PlotFormat;
import gg.telvavio.profiling.agent.api.profiling.ProfileMethod;
import gg.telvavio.profiling.agent.api.profiling.ZoneColors;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game client's part: finds the agent's backend through the bridge contract, profiles a
 * few frames into a recording, then takes a memory profile. The one argument is the output folder.
 */
public class ProfiledGame {

    public static void main(String[] args) throws Exception {
        // The folder is created if missing, so a fresh path works; with no argument, args[0]
        // throws before anything runs.
        Path out = Files.createDirectories(Paths.get(args[0]));
        // The contract's static method is invoked with a null receiver, so the client needs only
        // the API types at compile time, not the agent's own classes.
        IAgentBackend backend = (IAgentBackend) Class.forName(AgentBridgeContract.CLASS_NAME)
                .getMethod(AgentBridgeContract.METHOD_NAME).invoke(null);
        System.out.println("performanceProfiling=" + backend.performanceProfiling()
                + " tracy=" + backend.isTracyEnabled() + " sparseCapture=" + backend.isSparseCaptureEnabled()
                + " memprof=" + backend.isMemprofAvailable());

        Thread.currentThread().setName("Render thread");
        backend.setRenderThread(Thread.currentThread());
        // Both are registered once, before recording; sendMessage and plotValueInt then take only
        // the returned handles.
        int message = backend.registerMessage("World loaded");
        long fps = backend.registerPlot("FPS", PlotFormat.NUMBER, false, true, ZoneColors.FEATHER);

        Path trace = out.resolve("trace.txt");
        // A failed start is only printed; the frame loop runs either way.
        if (!backend.startRecording(trace.toString(), 0, 0)) {
            System.out.println("recording failed: " + backend.recordingError());
        }
        backend.sendMessage(message);
        for (int frame = 0; frame < 5; frame++) {
            backend.beginZoneDynamic("Feather.renderWorld", ZoneColors.FEATHER);
            backend.emitZoneText("frame " + frame);
            tick(frame);
            backend.endZone();
            // The plotted value falls by one per frame: 60, 59, 58, 57, 56.
            backend.plotValueInt(fps, 60 - frame);
            backend.markFrame();
        }
        // One 64 by 36 image at 4 bytes per pixel: 64 * 36 * 4 = 9216 bytes, in a direct buffer.
        backend.frameImage(ByteBuffer.allocateDirect(64 * 36 * 4), 64, 36, 0, false);
        if (backend.stopRecording()) {
            System.out.println("recording written to " + trace);
        } else {
            System.out.println("recording failed: " + backend.recordingError());
        }

        backend.startMemprof(out.resolve("memory.txt").toString());
        // Kept in a list, so that the allocations can't be optimized away
        List<byte[]> chunks = new ArrayList<>();
        // Five frames of 2000 arrays of 1024 bytes keep about 10 MB alive, about 2 MB between
        // frame marks.
        for (int frame = 0; frame < 5; frame++) {
            for (int i = 0; i < 2000; i++) {
                chunks.add(new byte[1024]);
            }
            backend.markMemprofFrame();
        }
        backend.stopMemprof();
        System.out.println("memory samples=" + backend.getMemprofSampleCount() + " bytes=" + backend.getMemprofTotalBytes()
                + " output=" + backend.getMemprofOutputPath());
    }

    /**
     * When the transformer selects this class, tick gets its own zone, nested inside
     * Feather.renderWorld.
     */
    @ProfileMethod
    private static void tick(int frame) throws InterruptedException {
        // Sleeps from 2 ms on frame 0 up to 6 ms on frame 4, so each frame's zone runs a little
        // longer.
        Thread.sleep(2 + frame);
    }

}
