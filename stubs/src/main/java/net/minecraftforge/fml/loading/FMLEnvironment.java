// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment: this host is always the client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {

    public static final Dist dist = Dist.CLIENT;
}
