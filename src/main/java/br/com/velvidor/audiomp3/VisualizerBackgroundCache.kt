/*
 * Groups preallocated paths, float buffers and sub-caches for the visualizer backgrounds into one
 * object, so each background can keep its drawing objects in the instance it is given.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.Path

class VisualizerBackgroundCache {
    val auroraField = AuroraField()
    val auroraPath: Path = Path()
    val auroraVertices: AuroraVertexCache = AuroraVertexCache()
    val refraction: BackgroundRefraction = BackgroundRefraction()
    val waterPaths: Array<Path> = Array(2) { Path() }
    /**
     * Sized from WaterRingGeometry.count, one slot per water ring.
     */
    val waterRipples: FloatArray = FloatArray(WaterRingGeometry.count)
    val lightningPath: Path = Path()
    val immersive: ImmersiveBackgroundCache = ImmersiveBackgroundCache()
    val network: ParticleNetworkCache = ParticleNetworkCache()
    val creative: CreativeBackgroundCache = CreativeBackgroundCache()

    /**
     * Only the mesh arrays are var, so they can be swapped for new arrays; both start with three
     * entries.
     */
    var meshFronts: FloatArray = FloatArray(3)
    var meshStrengths: FloatArray = FloatArray(3)
}
