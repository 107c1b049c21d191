// Stand-in for scala-arm's `resource` package (no Scala 2.13 build): `managed(r).map(f).opt` runs f
// on the resource, closes it, and gives None when opening, f or closing fails.
import scala.util.Try

package object resource {

  def managed[A <: AutoCloseable](open: => A): ManagedResource[A] = new ManagedResource(() => open)

  final class ManagedResource[A <: AutoCloseable](open: () => A) {
    def map[B](f: A => B): ExtractableManagedResource[B] = new ExtractableManagedResource(() => {
      val resource = open()
      try f(resource) finally resource.close()
    })
  }

  final class ExtractableManagedResource[B](run: () => B) {
    def opt: Option[B] = Try(run()).toOption
  }
}
