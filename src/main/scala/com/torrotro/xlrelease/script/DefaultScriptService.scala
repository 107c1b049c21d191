package com.torrotro.xlrelease.script

import com.torrotro.xlrelease.domain.{CustomScriptTask, Task}

object DefaultScriptService {

  /** The values that the run of a script task gives the output properties of its script. */
  case class ScriptTaskResults(outputProperties: java.util.Map[String, AnyRef]) {

    def saveOn(task: Task): Unit = task match {
      case scriptTask: CustomScriptTask => outputProperties.forEach((name, value) => scriptTask.getPythonScript.setProperty(name, value))
      case _ =>
    }
  }
}
