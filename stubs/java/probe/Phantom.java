/*
 * Part of the stand-in for the wireless ultrasound probe: computes a B-mode frame of a simple
 * phantom (speckle, point reflectors, an anechoic cyst at fixed depths in mm) from the depth,
 * focus, gain, TGC, DR and frequency the app set.
 */
package probe;

import java.util.Random;

class Phantom {
	// image width in mm, the renderer's 128 lines at 0.3 mm
	static final double WIDTH = 38.4;
	// point reflectors, x and z in mm
	static final double[][] POINTS = { { -8, 15 }, { 0, 30 }, { 8, 45 }, { 0, 70 }, { -6, 100 }, { 6, 130 } };
	// cyst: x, z, radius in mm
	static final double CX = -7, CZ = 55, CR = 6;

	// scan-line major: line l holds bytes off + l*samples ... + samples-1
	static void frame(byte[] out, int off, int lines, int samples, int depthCm, int flCm, int gain,
			int[] tgc, int dr, int freqIdx, int frameNum) {
		double depthMm = Math.max(depthCm, 1) * 10.0, dz = depthMm / samples, dx = WIDTH / lines;
		double mhz = 2 + 1.5 * Math.max(1, Math.min(3, freqIdx));
		double range = Math.max(dr, 10);
		// dB added at each sample: gain, TGC interpolated over the 4 bands, attenuation, focus
		double[] db = new double[samples];
		for (int s = 0; s < samples; s++) {
			double z = (s + 0.5) * dz, band = z / depthMm * 4 - 0.5;
			int b = (int) Math.floor(band);
			double t = band - b;
			int b0 = Math.max(0, Math.min(3, b)), b1 = Math.max(0, Math.min(3, b + 1));
			double tg = tgc[b0] + (tgc[b1] - tgc[b0]) * t;
			double f = (z - flCm * 10) / 15;
			db[s] = (gain - 128) * 30.0 / 128 + (tg - 50) * 0.5 - 0.15 * mhz * z / 10 + 3 * Math.exp(-f * f);
		}
		Random noise = new Random(frameNum * 7919L);
		for (int l = 0; l < lines; l++) {
			double x = (l + 0.5) * dx - WIDTH / 2;
			long ix = (long) Math.floor((x + WIDTH / 2) / 0.3);
			int base = off + l * samples;
			for (int s = 0; s < samples; s++) {
				double z = (s + 0.5) * dz;
				double e = rayleigh(hash(ix, (long) (z / 0.2)));
				double cx = x - CX, cz = z - CZ;
				if (cx * cx + cz * cz < CR * CR)
					e *= 0.03;
				for (double[] p : POINTS) {
					double ax = x - p[0], az = z - p[1];
					double sl = 0.6 + 0.03 * Math.abs(p[1] - flCm * 10);
					if (Math.abs(az) > 3 || Math.abs(ax) > 4 * sl)
						continue;
					e += 40 * Math.exp(-ax * ax / (2 * sl * sl) - az * az / 0.5);
				}
				e += 0.02 * Math.sqrt(-2 * Math.log(1 - noise.nextDouble()));
				double v = 128 + 255 * (20 * Math.log10(e) + db[s] - 6) / range;
				out[base + s] = (byte) Math.max(0, Math.min(255, (int) v));
			}
		}
	}

	// fixed speckle tied to a 0.3 x 0.2 mm cell, so it moves with the depth like the reflectors
	static long hash(long a, long b) {
		long h = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL;
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		return h ^ (h >>> 29);
	}

	static double rayleigh(long h) {
		double u = ((h >>> 11) + 1) / (double) (1L << 53);
		return Math.sqrt(-2 * Math.log(u));
	}
}
