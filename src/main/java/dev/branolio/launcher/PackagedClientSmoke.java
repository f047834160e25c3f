/*
 * Runs a one-shot smoke check of the packaged client. It rejects the run unless the JVM is feature
 * release 25, shape.install.dir is non-blank, and the code was loaded from a regular JAR file with
 * a data directory beside it. It then issues a fresh player identity, signs a fixed message and
 * verifies it, and writes the supplied frame as a PNG into the install directory. Any failure,
 * including the checks' own exceptions, is rethrown wrapped in one IllegalStateException.
 */
package dev.branolio.launcher;

import dev.branolio.simulation.PlayerIdentityProof;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/** Verifies a real graphics-backed client from the production executable JAR. */
public final class PackagedClientSmoke
{
    private PackagedClientSmoke()
    {
    }

    public static void run(Supplier<BufferedImage> capture)
    {
        try
        {
            if(Runtime.version().feature() != 25 || System.getProperty("shape.install.dir", "").isBlank())
                throw new IllegalStateException("Java 25 and an isolated shape.install.dir are required");
            // The code-source location is converted to a path through its URI. When classes load
            // from a directory instead of a JAR, that path is not a regular file, so the next
            // check fails.
            var jar = Path.of(PackagedClientSmoke.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if(!Files.isRegularFile(jar) || !Files.isDirectory(jar.getParent().resolve("data")))
                throw new IllegalStateException("Run from the packaged JAR with adjacent data");
            var identity = PlayerIdentityProof.issue();
            var signature = PlayerIdentityProof.sign(identity.privateKey(), "packaged-runtime");
            if(!PlayerIdentityProof.verify(identity.profileId(), identity.publicKey(), "packaged-runtime", signature))
                throw new IllegalStateException("packaged identity signing failed");
            ImageIO.write(capture.get(), "png", Path.of(System.getProperty("shape.install.dir"), "packaged-client.png").toFile());
            System.out.println("Packaged client simulation and rendering passed on Java " + Runtime.version());
        }
        catch(Exception exception)
        {
            throw new IllegalStateException("Packaged smoke failed", exception);
        }
    }
}
