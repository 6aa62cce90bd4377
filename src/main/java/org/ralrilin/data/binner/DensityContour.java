/*
 * A float-precision Path2D outline that also carries the density level it encloses.
 */
package org.ralrilin.data.binner;

import java.awt.geom.Path2D;

public class DensityContour extends Path2D.Float {
    final double density;

    public DensityContour(double density) {
        this.density = density;
    }

    public double getDensity() {
        return density;
    }

}
