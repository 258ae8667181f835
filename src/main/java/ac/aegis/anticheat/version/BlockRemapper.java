/*
 * Rewrites a server block state into what an older client sees: honey becomes a plain solid block
 * for 1.7 clients, bubble columns become air for 1.7 and 1.8 clients, and anything else is
 * returned unchanged.
 */
package ac.aegis.anticheat.version;

import ac.aegis.anticheat.world.BlockMaterial;
import ac.aegis.anticheat.world.BlockState;

public final class BlockRemapper {
    public BlockState toClientState(ClientVersion clientVersion, BlockState serverState) {
        if (clientVersion == ClientVersion.V1_7 && serverState.material() == BlockMaterial.HONEY) {
            // The substitute keeps the protocol version but uses state id 1, no waterlogging and
            // data 0.
            return new BlockState(1, serverState.protocolVersion(), false, BlockMaterial.SOLID, 0);
        }

        if (clientVersion == ClientVersion.V1_7 || clientVersion == ClientVersion.V1_8) {
            if (serverState.material() == BlockMaterial.BUBBLE_COLUMN) {
                return BlockState.AIR;
            }
        }

        return serverState;
    }
}
