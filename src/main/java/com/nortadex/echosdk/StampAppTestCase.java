/*
 * Decides whether touch points are spaced like a stamp. It converts the first count positions from
 * pixels to millimetres with the given dpi and requires every pairwise distance to lie within
 * fixed limits. EchossLayout calls it for the last recorded frame or for the current snapshot.
 */
package com.nortadex.echosdk;

import java.util.ArrayList;

public class StampAppTestCase {

	protected static boolean checkPointSpacing(ArrayList<EchossLayout.EchossPoint> points, int count, float xdpi, float ydpi) {
		// More points than patternDotCount are never accepted.
		if(count > EchossManager.patternDotCount) return false;
		
		ArrayList<Float> xPos = new ArrayList<Float>();
		ArrayList<Float> yPos = new ArrayList<Float>();
		ArrayList<Float> sizeList = new ArrayList<Float>();

		for(EchossLayout.EchossPoint point : points) {
			xPos.add(point.x);
			yPos.add(point.y);
			sizeList.add(point.size);
		}

		int xsize = xPos.size();
		int ysize = yPos.size();
		
		EchossLog.d("Size : " + count + " / xSize : " + xsize + " / ySize : " + ysize);

		// count is capped at the number of points supplied; fewer than two points cannot be judged
		// and are rejected.
		if(count >= xsize || count >= ysize) {
			count = xsize>ysize?ysize:xsize;
		}

		if(count <= 1) return false;
		
		// n points give n(n-1)/2 pairs, for example 10 pairs for five fingers.
		float[] distanceList = new float[count*(count-1)/2];
		int dCount = 0;

		for (int i = 0; i < count-1; i++) {
			// Distance Check
			for(int k = i+1; k < count; k++) {

				// Pixels divided by dots per inch give inches, and times 25.4 give millimetres;
				// for example, 100 px at 160 dpi is 15.875 mm.
				float miniMeterX1 = (xPos.get(i) / xdpi) * 25.4f;
				float miniMeterY1 = (yPos.get(i) / ydpi) * 25.4f;

				float miniMeterX2 = (xPos.get(k) / xdpi) * 25.4f;
				float miniMeterY2 = (yPos.get(k) / ydpi) * 25.4f;

				float distanceX = miniMeterX1 - miniMeterX2;
				float distanceY = miniMeterY1 - miniMeterY2;

				float distance = (float)Math.sqrt(distanceX*distanceX + distanceY*distanceY);
				distanceList[dCount++] = distance;

                EchossLog.d("Compare " + distance + " -- " + i + " : " + xPos.get(i) + "," + yPos.get(i) + " " + k + " : " + xPos.get(k) + "," + yPos.get(k));
			}
		}
		
		float max = distanceList[0];
		float min = distanceList[0];
		
		for(int i = 1; i < dCount; i++) {
			if(distanceList[i] > max) {
				max = distanceList[i];
			}
			if(distanceList[i] < min) {
				min = distanceList[i];
			}
		}

		// 거리 제한 (mm)
		float MIN = 8.42f;
		// Every pairwise distance must be at least 8.42 mm and at most sqrt(2738)+2.58, which is
		// about 54.9 mm.
		float MAX = (float) (Math.sqrt(2738) + 2.58);

		if(min < MIN){
			EchossLog.d("Min False -- Min : " + min + " < MinLimit : " + MIN);
			return false;
		}

		if(max > MAX){
			EchossLog.d("Max False -- Max : " + max + " > MaxLimit : " + MAX);
			return false;
		}

		return true;
	}

}
