// Stand-in for net.minecraft.server.packs.resources.Resource: one found resource file, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {

    private final URL url;

    /** Stand-in constructor: the file's URL (a resource-pack folder file or a classpath entry). */
    public Resource(URL url) {
        this.url = url;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
