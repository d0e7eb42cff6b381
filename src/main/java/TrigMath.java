/**
 * 
 * Trigonmetry and vector math.
 *
 */
public class TrigMath
{
/**
 * Sin lookup table (4096 = 1.0)
 */
public static final float sineTable[] = {
0,100,200,301,401,501,601,700,799,897,
995,1092,1189,1284,1379,1474,1567,1659,1751,1841,
1930,2018,2105,2191,2275,2358,2439,2519,2598,2675,
2750,2824,2896,2966,3034,3101,3166,3229,3289,3348,
3405,3460,3513,3563,3612,3658,3702,3744,3784,3821,
3856,3889,3919,3947,3973,3996,4017,4035,4051,4065,
4076,4084,4091,4094,4095,4094,4091,4084,4076,4065,
4051,4035,4017,3996,3973,3947,3919,3889,3856,3821,
3784,3744,3702,3658,3612,3563,3513,3460,3405,3348,
3289,3229,3166,3101,3034,2966,2896,2824,2750,2675,
2598,2519,2439,2358,2275,2191,2105,2018,1930,1841,
1751,1659,1567,1474,1379,1284,1189,1092,995,897,
799,700,601,501,401,301,200,100,0,-100,
-200,-301,-401,-501,-601,-700,-799,-897,-995,-1092,
-1189,-1284,-1379,-1474,-1567,-1659,-1751,-1841,-1930,-2018,
-2105,-2191,-2275,-2358,-2439,-2519,-2598,-2675,-2750,-2824,
-2896,-2966,-3034,-3101,-3166,-3229,-3289,-3348,-3405,-3460,
-3513,-3563,-3612,-3658,-3702,-3744,-3784,-3821,-3856,-3889,
-3919,-3947,-3973,-3996,-4017,-4035,-4051,-4065,-4076,-4084,
-4091,-4094,-4095,-4094,-4091,-4084,-4076,-4065,-4051,-4035,
-4017,-3996,-3973,-3947,-3919,-3889,-3856,-3821,-3784,-3744,
-3702,-3658,-3612,-3563,-3513,-3460,-3405,-3348,-3289,-3229,
-3166,-3101,-3034,-2966,-2896,-2824,-2750,-2675,-2598,-2519,
-2439,-2358,-2275,-2191,-2105,-2018,-1930,-1841,-1751,-1659,
-1567,-1474,-1379,-1284,-1189,-1092,-995,-897,-799,-700,
-601,-501,-401,-301,-200,-100};
	
	
/**
 * Arctan lookup table
 */  
public static final float atanTable[] = {
0,2,5,7,10,12,15,17,20,22,
25,28,30,33,35,38,40,43,45,48,
50,53,56,58,61,63,66,68,71,74,
76,79,81,84,86,89,91,94,97,99,
102,104,107,110,112,115,117,120,122,125,
128,130,133,135,138,141,143,146,148,151,
154,156,159,162,164,167,169,172,175,177,
180,183,185,188,191,193,196,199,201,204,
207,209,212,215,217,220,223,226,228,231,
234,236,239,242,245,247,250,253,256,258,
261,264,267,269,272,275,278,281,283,286,
289,292,295,298,300,303,306,309,312,315,
318,320,323,326,329,332,335,338,341,344,
347,350,353,356,359,362,365,368,371,374,
377,380,383,386,389,392,395,398,401,404,
408,411,414,417,420,423,427,430,433,436,
440,443,446,449,453,456,459,463,466,470,
473,476,480,483,487,490,494,497,501,504,
508,511,515,519,522,526,530,533,537,541,
545,549,552,556,560,564,568,572,576,580,
584,588,592,596,601,605,609,613,618,622,
627,631,636,640,645,649,654,659,664,669,
674,679,684,689,694,699,705,710,716,721,
727,733,739,745,751,758,764,771,778,785,
792,799,807,815,823,832,841,850,860,871,
882,894,908,924,942,966
};


/**
 * Sqrt function table
 */
public static final float sqrtTable[] = {
0,64,90,110,128,143,156,169,181,192,
202,212,221,230,239,247,256,263,271,278,
286,293,300,306,313,320,326,332,338,344,
350,356,362,367,373,378,384,389,394,399,
404,409,414,419,424,429,434,438,443,448,
452,457,461,465,470,474,478,483,487,491,
495,499,503,507,512,515,519,523,527,531,
535,539,543,546,550,554,557,561,565,568,
572,576,579,583,586,590,593,596,600,603,
607,610,613,617,620,623,627,630,633,636,
640,643,646,649,652,655,658,662,665,668,
671,674,677,680,683,686,689,692,695,698,
701,704,706,709,712,715,718,721,724,726,
729,732,735,738,740,743,746,749,751,754,
757,759,762,765,768,770,773,775,778,781,
783,786,789,791,794,796,799,801,804,807,
809,812,814,817,819,822,824,827,829,832,
834,836,839,841,844,846,849,851,853,856,
858,861,863,865,868,870,872,875,877,879,
882,884,886,889,891,893,896,898,900,902,
905,907,909,911,914,916,918,920,923,925,
927,929,931,934,936,938,940,942,944,947,
949,951,953,955,957,960,962,964,966,968,
970,972,974,976,979,981,983,985,987,989,
991,993,995,997,999,1001,1003,1005,1007,1009,
1011,1013,1015,1017,1019,1021};
	
	
/**
 * Scratch vector
 */
private static float scratch[] = new float[3];

/**
 * Random number seed
 */
private static int seed = 123;	


/**
 * Dot product of vector pairs
 * 
 * @param Ax First X
 * @param Ay First Y
 * @param Az First Z
 * @param Bx Second X
 * @param By Second Y
 * @param Bz Second Z
 * @return Dot product
 */
public static float dot(float Ax, float Ay, float Az, float Bx, float By, float Bz)
{
	return Ax * Bx + Ay * By + Az * Bz;
}


/**
 * Calculate integer cosine function
 * 
 * @param angle angle
 * @return cosine
 */
public static float cos(float angle)
{
	// A quarter turn ahead of sine, because angles are in turns.
	return sin(angle + 0.25f);
}


/**
 * Calculate integer sin function
 * 
 * @param angle angle
 * @return sin
 */
public static float sin(float angle)
{
	// Angles are in turns: 1.0 is a full circle and the table has 256 steps per turn. Truncation
	// toward zero means small negative angles also land on index 0.
	int index = (int)(angle * 256);
	
	// Wrap into 0..255 by whole turns. The loops run once per turn, so large angles cost more.
	while (index < 0)
		index += 256;
	
	while (index >= 256)
		index -= 256;
	
	// Table values are scaled so 4096 = 1.0. For example, angle 0.25 gives index 64, and 4095 /
	// 4096 ≈ 0.99976.
	return sineTable[index] / 4096.0f;
}


/**
 * Normalize 3 tuple vector
*/
public static void normalize3(float vector[])
{
	// A zero vector is left unchanged. Below length 1/16 the table root gives 0, so the length is
	// taken exactly there, and the division below never divides by zero.
	if ((vector[0] == 0.0f) && (vector[1] == 0.0f) && (vector[2] == 0.0f))
		return;
  
	float d = TrigMath.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
	if (d == 0.0f)
		d = (float)Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
  
	vector[0] /= d;
	vector[1] /= d;
	vector[2] /= d;  
}


/**
 * Normalize 2 tuple vector
*/
public static void normalize2(float vector[])
{
	if ((vector[0] == 0.0f) && (vector[1] == 0.0f))
		return;
  
	float d =  TrigMath.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
	if (d == 0.0f)
		d = (float)Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
  
	vector[0] /= d;
	vector[1] /= d;  
}
	

/**
 * Convert two 3u vectors into a quaternion.  WARNING! THIS IS NOT AN EXACT CALCULATION.
 * It can only generate EXACT results for vectors with the same length.
 * 
 * @param quaternion Quaternion target
 * @param sax First vector X
 * @param say First vector Y
 * @param saz First vector Z
 * @param sbx Second vector X
 * @param sby Second vector Y
 * @param sbz Second vector Z
 */
public static void quaternionFromVectors(float quaternion[], float sax, float say, float saz,
		float sbx, float sby, float sbz)
{
	// The cross product of a and b gives the axis of the rotation part.
	float cx = say * sbz - saz * sby;
	float cy = saz * sbx - sax * sbz;
	float cz = sax * sby - say * sbx;
	
	// Twice the half-angle cosine when both vectors have unit length. Its value also scales the
	// vector part below.
	float w = TrigMath.sqrt(2.0f * (1.0f + dot(sax, say, saz, sbx, sby, sbz)));
	
	quaternion[0] = cx / w;
	quaternion[1] = cy / w;
	quaternion[2] = cz / w;
	// Layout is x, y, z, then the scalar part in index 3.
	quaternion[3] = w / 2.0f;
	
	w = TrigMath.sqrt(quaternion[0] * quaternion[0] + quaternion[1] * quaternion[1] +
			quaternion[2] * quaternion[2] + quaternion[3] * quaternion[3]);
	
	// For a near-zero length, return the identity quaternion instead of dividing by it.
	if (w < 0.05f)
	{
		quaternion[0] = 0;
		quaternion[1] = 0;
		quaternion[2] = 0;
		quaternion[3] = 1;
		return;
	}
	
	// Rescale to unit length, which also absorbs error when the vector lengths differ.
	w = 1.0f / w;
	quaternion[0] *= w;
	quaternion[1] *= w;
	quaternion[2] *= w;
	quaternion[3] *= w;
}


/**
 * Calculate integer square root function
 * 
 * @param x input
 * @return square root
 */
public static float sqrt(float x)
{
	// Fixed point with 8 fractional bits. Inputs below 1/256 become 0, and NaN casts to 0.
	int xval = (int)(x * 256);
	
	if (xval < 0)
		return 0;
	
	int shift = 0;
	
	// Each step divides by 4, which halves the root, and the halving is undone by (1 << shift).
	// For example, x = 4 gives xval 1024, then 64 after two shifts, then 512 * 4 / 1022 ≈ 2.004.
	while (xval >= 256)
	{
		xval = xval >> 2;
		shift++;
	}
	
	// sqrtTable[255] + 1 = 1022 rescales the table entry to a float result.
	return TrigMath.sqrtTable[xval] * (1 << shift) / (sqrtTable[255]  + 1.0f);
}


/**
 * Calculate integer atan2 function
 * 
 * @param x X vector
 * @param y Y vector
 * @return atan2 result
 */
public static float atan2(float x, float y)
{
	float len = TrigMath.sqrt(x * x + y * y);
	
	// This is also true for small non-zero inputs whose squared length truncates to 0 in sqrt.
	if (len == 0.0)
		return 0;
	
	// The approximate sqrt can make |x| / len reach or exceed 1, hence the clamp to 0..255.
	int xval = (int)(((x >= 0) ? x : -x) / len * 256);

	if (xval < 0)
		xval = 0;
	
	if (xval >= 256)
		xval = 255;
	
	float result;
	
	// Pick the quadrant from the signs of x and y, giving a result in turns from the table scaled
	// by 4096.
	if (x <= 0)
	{
		if (y >= 0)
			result = TrigMath.atanTable[xval] / 4096.0f;
		else
			result = 0.5f - TrigMath.atanTable[xval] / 4096.0f;
	}
	else if (y <= 0)
	{
		result = 0.5f + TrigMath.atanTable[xval] / 4096.0f;
	}
	else
	{
		result = 1.0f - TrigMath.atanTable[xval] / 4096.0f;
	}
	
	return result;
}



}
