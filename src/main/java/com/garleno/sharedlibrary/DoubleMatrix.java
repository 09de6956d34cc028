package com.garleno.sharedlibrary;

/**
 * Dense matrix stored row-major in one array. Element (i, j) sits at i*nColumns+j, so (1, 2) of a
 * 3x4 matrix is data[6].
 */
public class DoubleMatrix {
    private int nRows, nColumns;
    private double[] data;
    public int nRows() { return nRows; }
    public int nColumns() { return nColumns; }
    public DoubleMatrix(int nRows, int nColumns) {
        this.nRows = nRows;
        this.nColumns = nColumns;
        data = new double[this.nRows*this.nColumns];
    }
    public double get(int i, int j) {
        return data[i*nColumns+j];
    }
    public void set(int i, int j, double value){
        data[i*nColumns+j] = value;
    }
    public void assign(DoubleMatrix a){ // Data must be same size.
        for (int i = 0; i < data.length; i++)
            data[i] = a.data[i];
    }
    /**
     * Works element by element, so this may also be a or b, as the solver does with x.
     */
    public DoubleMatrix addAndAssign(DoubleMatrix a, DoubleMatrix b) { // Data must be same size.
        for (int i = 0; i < data.length; i++)
            data[i] = a.data[i] + b.data[i];
        return this;
    }
    public DoubleMatrix subtractAndAssign(DoubleMatrix a, DoubleMatrix b) { // Data must be same size.
        for (int i = 0; i < data.length; i++)
            data[i] = a.data[i] - b.data[i];
        return this;
    }
    public DoubleMatrix scalarMultiplyAndAssign(DoubleMatrix a, double b) { // Data must be same size.
        for (int i = 0; i < data.length; i++)
            data[i] = a.data[i] * b;
        return this;
    }
    /**
     * Needs nColumns == a.nRows() and at least one column, since the sum starts from the k = 0
     * term. Always returns a new matrix.
     */
    public DoubleMatrix crossMultiply(DoubleMatrix a) { // Returns this*a
        DoubleMatrix newDoubleMatrix = new DoubleMatrix(nRows, a.nColumns);
        double sum;
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < a.nColumns; j++) {
                sum = get(i, 0) * a.get(0, j);
                for (int k = 1; k < nColumns; k++) {
                    sum += get(i, k) * a.get(k, j);
                }
                newDoubleMatrix.set(i, j, sum);
            }
        }
        return newDoubleMatrix;
    }
    public DoubleMatrix transpose() {
        DoubleMatrix newDoubleMatrix = new DoubleMatrix(nColumns, nRows);
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < nColumns; j++) {
                newDoubleMatrix.set(j,i, data[i*nColumns + j]);
            }
        }
        return newDoubleMatrix;
    }
    /**
     * Each pass moves x along p by alpha = r'r / p'Ap and reduces r by alpha times Ap. The loop
     * exits on a residual norm at or below epsilon, or when alpha is no longer a finite number.
     */
    public DoubleMatrix inverseTimes_CGD(DoubleMatrix b, double epsilon) { // Assume this is symmetric positive def. (true for A'*A)
        // Conjugate gradient descent to solve A*x = b (only works if is symmetric, positive-definite). Use, e.g., A'*A*x = A'*b for general A.
        int n = nRows;
        DoubleMatrix x = new DoubleMatrix(n,1);
        DoubleMatrix r = new DoubleMatrix(n,1);
        DoubleMatrix p = new DoubleMatrix(n,1);
        DoubleMatrix temp = new DoubleMatrix(n,1);
        DoubleMatrix temp2 = new DoubleMatrix(n,1);
        double alpha, beta, rTr_old, rTr_new;
        for (int i = 0; i < n; i++)
            x.set(i, 0, 0);
        // With x all zero, this leaves r equal to b.
        r.subtractAndAssign(b, crossMultiply(x));
        p.assign(r);
        rTr_old = r.transpose().crossMultiply(r).get(0,0);
        while (true) {
            DoubleMatrix Ap = crossMultiply(p);
            alpha = rTr_old / p.transpose().crossMultiply(Ap).get(0,0);
            if (Double.isNaN(alpha) || Double.isInfinite(alpha))
                break;
            x.addAndAssign(x, temp.scalarMultiplyAndAssign(p,alpha));
            r.subtractAndAssign(r, temp2.scalarMultiplyAndAssign(Ap, alpha));
            rTr_new = r.transpose().crossMultiply(r).get(0,0);
            if (Math.sqrt(rTr_new) <= epsilon)
                break;
            beta = rTr_new/rTr_old;
            // temp is filled from the old p before p is overwritten, so one scratch matrix serves
            // both the alpha and beta steps.
            p.addAndAssign(r, temp.scalarMultiplyAndAssign(p, beta));
            rTr_old = rTr_new;
        }
        return x;
    }
}
