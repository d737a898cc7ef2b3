@echo off
rem Removes the product folder, whose path the installer writes into this script before it
rem starts it from the temporary folder. The folder stays locked until the
rem installer has exited, so removing it is tried again about every second, up to a minute.
set tries=0
:retry
rmdir /s /q "TARGET_TOKEN" 2>nul
if not exist "TARGET_TOKEN" goto done
set /a tries+=1
if %tries% geq 60 goto done
rem cmd's timeout refuses the redirected input that Java starts this script with
ping -n 2 127.0.0.1 >nul
goto retry
:done
(goto) 2>nul & del "%~f0"
