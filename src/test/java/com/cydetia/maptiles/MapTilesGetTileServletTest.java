/*
 * Runs GetTileServlet inside the shared test web app and checks where tiles come from. The first
 * test writes a loose PNG file and a packed .cif file under the document root's maptiles/t6
 * folder, then fetches tiles by level, column and row. The second test starts a local HTTP server,
 * points the IBI_DEFAULT_MAPTILE_URL system property at it and calls applicationValueStateChange
 * so that the servlet reads its settings again. The finally block clears the property and calls it
 * once more, so later tests see the servlet without a remote template.
 */
package com.cydetia.maptiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.testsupport.WebappServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.Servlet;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/** GetTileServlet: tiles from files, from a packed .cif file, or from a tile server; a missing tile is 404. */
class MapTilesGetTileServletTest {

    /**
     * Asserts the status and reads the body only for 200; any other status returns null, because
     * the body of an error answer is not read.
     */
    private static byte[] get(String path, int status) throws IOException {
        HttpURLConnection c = WebappServer.open(path);
        assertEquals(status, c.getResponseCode(), path);
        return status == 200 ? c.getInputStream().readAllBytes() : null;
    }

    @Test
    void tilesComeFromFilesAndPackedFiles() throws IOException {
        // The tile set is written under the document root, which is where the servlet looks for
        // the t6 set.
        File source = new File(ApplicationValueNames.IBI_DOCUMENT_ROOT.getIBIInitParameter(), "maptiles/t6");
        File tile = new File(source, "1/0/1.png");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), "tile 1/0/1".getBytes(StandardCharsets.UTF_8));
        // level 2, dir 3: header, a table of 4 (offset, size) pairs, then the images
        ByteArrayOutputStream cif = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(cif);
        out.writeInt(2);
        out.writeInt(2);
        out.writeInt(3);
        out.writeInt(4);
        // Each image "image-i/" is exactly 8 bytes, so the table holds offsets 0, 8, 16 and 24,
        // each with size 8. The offsets start at 0, so they count from the start of the image
        // data, not from the start of the file.
        int offset = 0;
        for (int i = 0; i < 4; i++) {
            out.writeInt(offset);
            out.writeInt(8);
            offset += 8;
        }
        for (int i = 0; i < 4; i++) {
            // writeBytes writes one byte per char, which gives 8 bytes for the 8 ASCII characters.
            out.writeBytes("image-" + i + "/");
        }
        new File(source, "2").mkdirs();
        // The packed file is named after the column, 3.cif, inside the level folder 2.
        Files.write(new File(source, "2/3.cif").toPath(), cif.toByteArray());

        assertArrayEquals("tile 1/0/1".getBytes(StandardCharsets.UTF_8), get("/maptiles/t6/1/0/1.png", 200));
        // Row 2 of column 3 at level 2 is served from entry 2 of 2/3.cif, giving "image-2/", even
        // though the request asks for .jpg and no such file exists.
        assertArrayEquals("image-2/".getBytes(StandardCharsets.UTF_8), get("/maptiles/t6/2/3/2.jpg", 200));
        get("/maptiles/t6/1/1/0.png", 404);
        get("/maptiles/t6/1/0/2.png", 404);
        get("/maptiles/t6/1/0.png", 404);
    }

    @Test
    void aTileUrlTemplateIsFetchedThroughTheProxyPage() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // template.
        HttpServer tiles = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tiles.createContext("/", x -> {
            // The server echoes the request path, so the test can see which URL the servlet built.
            byte[] b = ("remote " + x.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "image/png");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        tiles.start();
        get("/maptiles/osm/0/0/0.png", 404);
        // Jetty may hand back the servlet wrapped in a ServletHolder.Wrapper, so it is unwrapped
        // before the cast to reach the instance whose settings are reloaded.
        Servlet s = WebappServer.start().getServletHandler().getServlet("GetTileServlet").getServlet();
        GetTileServlet servlet = (GetTileServlet) (s instanceof ServletHolder.Wrapper ? ((ServletHolder.Wrapper) s).getWrapped() : s);
        // The template's {z}/{x}/{y} are filled from the request, so /maptiles/osm/5/9/12.png
        // becomes /osm/5/9/12.png on the local server.
        System.setProperty("IBI_DEFAULT_MAPTILE_URL", "http://127.0.0.1:" + tiles.getAddress().getPort() + "/osm/{z}/{x}/{y}.png");
        try {
            // Before this call the same kind of osm request answered 404. The servlet is told to
            // reread its settings after the property is set.
            servlet.applicationValueStateChange();
            assertArrayEquals("remote /osm/5/9/12.png".getBytes(StandardCharsets.UTF_8), get("/maptiles/osm/5/9/12.png", 200));
        } finally {
            System.clearProperty("IBI_DEFAULT_MAPTILE_URL");
            servlet.applicationValueStateChange();
            tiles.stop(0);
        }
    }
}
