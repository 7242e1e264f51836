// Stand-in for Framed Blocks' IFramedBlock: marks a block as a Framed Block.
package xfacthd.framedblocks.api.block;

public interface IFramedBlock {
}
