__kernel void nlmeans(__global const uchar *src, __global uchar *dst)
{
	int i = get_global_id(0);
	dst[i] = src[i];
}
