package com.torrotro.xlrelease.script.jython

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Properties

import com.torrotro.deployit.plugin.api.reflect.{PropertyKind, Type}
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport.{ReleaseTriggerResults, releaseTriggerResults}
import com.torrotro.xlrelease.booter.osgi.OsgiRuntimeControl
import com.torrotro.xlrelease.domain.ReleaseTrigger
import org.python.core.{Py, PyObject}
import org.python.util.PythonInterpreter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Runs the Python scripts of the types that plugins declare, with Jython. A type's script is the
 * file named after the type in the bundle of a plugin: example/StateFileTrigger.py for the type
 * example.StateFileTrigger.
 */
@Service
class JythonScriptService @Autowired()(osgiRuntime: OsgiRuntimeControl) {

  import JythonScriptService._

  /**
   * Runs the trigger's script, which sees the trigger's properties and its own variables by name;
   * what it leaves in triggerState and in those variables is the result.
   */
  def executeTrigger(trigger: ReleaseTrigger): ReleaseTriggerResults = {
    val script = scriptOf(trigger.getType)
    Using.resource(newInterpreter()) { interpreter =>
      trigger.getType.getDescriptor.getPropertyDescriptors.asScala.filterNot(pd => CiKinds(pd.getKind))
        .foreach(pd => interpreter.set(pd.getName, pd.get(trigger)))
      trigger.getScriptVariableValues.forEach((key, value) => interpreter.set(key, value))
      interpreter.exec(script)
      val variables = trigger.getVariables.asScala.map(variable => variable.getKey -> javaValue(interpreter.get(variable.getKey))).toMap
      releaseTriggerResults(Option(javaValue(interpreter.get("triggerState"))).map(_.toString).orNull, variables.asJava)
    }
  }

  private def scriptOf(tpe: Type): String = {
    val path = tpe.toString.replace('.', '/') + ".py"
    Option(osgiRuntime.getBundleContext).toList.flatMap(_.getBundles.toList).flatMap(bundle => Option(bundle.getEntry(path))).headOption
      .map(url => Using.resource(url.openStream())(in => new String(in.readAllBytes(), UTF_8)))
      .getOrElse(throw new IllegalStateException(s"No plugin holds the script $path of type $tpe"))
  }
}

object JythonScriptService {

  private val CiKinds = Set(PropertyKind.CI, PropertyKind.LIST_OF_CI, PropertyKind.SET_OF_CI)

  /** Jython starts once, without the site module and the cache of Java packages. */
  private lazy val initialized: Unit = {
    val properties = new Properties
    properties.setProperty("python.import.site", "false")
    properties.setProperty("python.cachedir.skip", "true")
    PythonInterpreter.initialize(System.getProperties, properties, Array.empty[String])
  }

  private def newInterpreter(): PythonInterpreter = {
    initialized
    new PythonInterpreter()
  }

  private def javaValue(value: PyObject): AnyRef =
    if (value == null || value == Py.None) null else value.__tojava__(classOf[AnyRef])
}
