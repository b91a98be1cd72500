package net.bririvex.arutils.camera

import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.math.Matrix
import net.bririvex.arutils.math.transposed

/**
 * Tries to setup an orthographic projection where NDC of the resulting viewplane
 * is defined as: right-handed, z in [-1,1], y pointing upwards, x in [-1,1]
 * @param viewVolumeExtents view plane definition l: left, r: right, b: bottom, t: top, n: near, f: far.
 * Any vertex v is represented by <x, y, z, 1> If hemogeneous vertex is mappd to NDC, then v as:
 *    0.0f <= x <= 1.0f == right
 *   -1.0f <= x < 0.0f == left
 *    0.0f <= y <= 1.0f == top
 *   -1.0f <= y < 0.0f == bottom
 *   -1.0f <= z <=1.0f == field of view
 */
fun Camera.setOrthographicProjection(viewVolumeExtents: ViewVolumeExtents) {
  // Near and far are passed separately because the getters read them from the clip planes, not
  // from the matrix.
  this.setOrthographicProjection(
        composeOrthographicProjectionMatrix(viewVolumeExtents),
        viewVolumeExtents.n,
        viewVolumeExtents.f,
        )
}

/**
 * l: left, r: right, b: bottom, t: top extents are determined from [canonicalProjectionMatrix]
 */
fun Camera.setOrthographicProjection(
      canonicalProjectionMatrix: Matrix,
      near: Float,
      far: Float) {
  val me = this
  me.nearClipPlane = near
  me.farClipPlane = far
  // The input is written row by row and stored transposed, so the getters transpose again before
  // indexing.
  me.projectionMatrix = canonicalProjectionMatrix.transposed()
}

/**
 * l: -1.0f, r:1.0f, b: -1.0f, t: 1.0f
 */
fun composeOrthographicProjectionMatrix(viewVolumeExtents: ViewVolumeExtents): Matrix {
  // Example: l=-2, r=2 gives a3=0.5 and t4=0; n=0.1, f=100 gives aB≈-0.02 and tC≈-1.002. Equal
  // opposite extents divide by zero and yield Infinity or NaN rather than an exception.
  val a3 = 2.0f / (viewVolumeExtents.r - viewVolumeExtents.l) // diagonals correspond to the scaling facors
  val a7 = 2.0f / (viewVolumeExtents.t - viewVolumeExtents.b)
  val aB = 2.0f /-(viewVolumeExtents.f - viewVolumeExtents.n)

  val t4 = -(viewVolumeExtents.r + viewVolumeExtents.l) / (viewVolumeExtents.r - viewVolumeExtents.l) // corresponds to the translation matrix translation part
  val t8 = -(viewVolumeExtents.t + viewVolumeExtents.b) / (viewVolumeExtents.t - viewVolumeExtents.b)
  val tC = -(viewVolumeExtents.f + viewVolumeExtents.n) / (viewVolumeExtents.f - viewVolumeExtents.n)

  return Matrix( // written row by row; transposed before it is handed to the camera
         floatArrayOf(a3, 0.0f, 0.0f, t4,
                      0.0f, a7, 0.0f, t8,
                      0.0f, 0.0f, aB, tC,
                      0.0f, 0.0f, 0.0f, 1.0f))
}

/**
 * Setup a perspective projection matrix where the resultant cl viewplane is normalized
 * where the viewpoint is as follow:
 *  o-x-------------- r
 *  |
 *  |
 *  |  x: focal point
 *  |
 *  ▼
 *  l
 */
fun Camera.setPerspectiveProjection(viewVolumeExtents: ViewVolumeExtents) {
   val me = this
   me.setPerspectiveProjection(viewVolumeExtents.l, viewVolumeExtents.b, viewVolumeExtents.r, viewVolumeExtents.t, viewVolumeExtents.n, viewVolumeExtents.f)
}

/**
 * The argument order is l, b, r, t, n, f, unlike ViewVolumeExtents, so positional callers must
 * follow it.
 */
fun Camera.setPerspectiveProjection(l: Float, b: Float, r: Float, t: Float, n: Float, f: Float) {
   // Symmetric extents zero the third column: for example, l=-1, r=1, n=1 gives 1 at entry 0 and 0
   // at entry 2.
   val perspectiveProjectionMatrix = Matrix(floatArrayOf(
                                           2.0f * n / (r - l),
                                           0.0f,
                                           (r + l) / (r - l),
                                           0.0f,

                                           0.0f,
                                           2.0f * n / (t - b),
                                           (t + b) / (t - b),
                                           0.0f,

                                           0.0f,
                                           0.0f,
                                           (f + n) / (n - f),
                                           2.0f * f * n / (n - f),

                                           0.0f,
                                           0.0f,
                                           -1.0f,
                                           0.0f))
   val me = this
   me.nearClipPlane = n
   me.farClipPlane = f
   me.projectionMatrix = perspectiveProjectionMatrix.transposed()
}

/**
 * Only valid for a matrix set by setPerspectiveProjection. Example: l=-1, r=3, n=1 stores
 * data[0]=0.5 and data[2]=0.5, which give back l=-1 and r=3.
 */
fun Camera.getPerspectiveLRBTNF(): ViewVolumeExtents {
   val me = this
   val canonicalProjectionMatrix = me.projectionMatrix.transposed()
   // canonicalProjectionMatrix: n matrix is as follow
   //    | 2 n / width | 0              | (r + l) / width   | 0              |
   //     0              2 n / height   (t + b) / height      0
   //     0              0             -(f + n) / (f - n)   -2 f n /  (f - n)
   //     0              0             -1                     0
   val data = canonicalProjectionMatrix.data
   val n = me.nearClipPlane
   val f = me.farClipPlane
   val l = (data[2] - 1.0f) * n / (data[0])
   val r = (data[2] + 1.0f) * n / (data[0])
   val b = (data[6] - 1.0f) * n / (data[5])
   val t = (data[6] + 1.0f) * n / (data[5])
   return ViewVolumeExtents(l, r, b, t, n, f)
}

/**
 * Only valid for a matrix of the composed orthographic form. Example: l=0, r=4 stores data[0]=0.5
 * and data[3]=-1, which give back l=0 and r=4.
 */
fun Camera.getOrthographicViewVolumeExtents(): ViewVolumeExtents {
   val me = this
   val canonicalProjectionMatrix = me.projectionMatrix.transposed() // transposed is called to have the values as shown in the comments
   // canonicalProjectionMatrix: n matrix is as follow
   //   2 / width    0              0                   -(r + l) / width
   //   0            2 / height     0                   -(t + b) / height
   //   0            0              2 / -(f - n)       -(f + n) / (f - n)
   //   0            0              0                   1
   val data = canonicalProjectionMatrix.data
   val n = me.nearClipPlane
   val f = me.farClipPlane
   val l = -(1.0f + data[3]) / data[0]
   val r = (1.0f - data[3]) / data[0]
   val b = -(1.0f + data[7]) / data[5]
   val t = (1.0f - data[7]) / data[5]
   return ViewVolumeExtents(l, r, b, t, n, f)
}
